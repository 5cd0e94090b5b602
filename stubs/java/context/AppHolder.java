// Stand-in for the library holder of the application context.
package context;

import android.content.Context;

public final class AppHolder {
  public static Context context;

  private AppHolder() {}
}
