/*
 * Static helper that asks the given context to start the intent as a foreground service.
 */
package app.compat;

import android.content.Context;
import android.content.Intent;

public final class ContextUtils {
  private ContextUtils() {}

  public static void startForegroundService(Context context, Intent intent) {
    context.startForegroundService(intent);
  }
}
