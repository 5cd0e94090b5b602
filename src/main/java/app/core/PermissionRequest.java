package app.core;

import android.app.NotificationManager;
import android.content.Context;

import results.ResultSink;

/** A notification permission request waiting for its answer; result is cleared once answered. */
public final class PermissionRequest {
  public final Context context;
  public Object result;

  public PermissionRequest(Context context, ResultSink result) {
    this.context = context;
    this.result = result;
  }

  /** Whether this app's notifications are enabled now. */
  public final Object currentState() {
    return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }
}
