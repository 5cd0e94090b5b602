// Stand-in for the Flutter activity: holds the channel table that the app registers its handlers
// into and that the Dart side calls through.
package app.core;

import android.app.Activity;

import handlers.CallHandler;

import java.util.HashMap;

public class BaseActivity extends Activity {
  public final HashMap<String, CallHandler> channels = new HashMap<>();

  public final void setMethodCallHandler(String channel, CallHandler handler) {
    channels.put(channel, handler);
  }
}
