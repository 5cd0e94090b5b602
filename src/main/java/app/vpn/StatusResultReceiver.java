package app.vpn;

import com.obtetro.gote.MainActivity;

import results.ResultSink;

import runtime.TimeoutHolder;

/// Turns the VPN service's reply into a single result: the connection result,
/// the cache action, or whether the service is running. `replied` makes sure
/// only the first of this receiver and the timeout answers.
public final class StatusResultReceiver extends android.os.ResultReceiver {
  public final java.util.concurrent.atomic.AtomicBoolean replied;
  public final MainActivity activity;
  public final TimeoutHolder timeoutHolder;
  public final boolean wantsConnectionResult;
  public final ResultSink callback;
  public final boolean wantsCacheAction;

  /**
   * wantsConnectionResult is checked before wantsCacheAction, so if both are true the connection
   * result wins.
   */
  public StatusResultReceiver(
      java.util.concurrent.atomic.AtomicBoolean replied,
      MainActivity activity,
      TimeoutHolder timeoutHolder,
      boolean wantsConnectionResult,
      ResultSink callback,
      boolean wantsCacheAction,
      android.os.Handler handler) {
    super(handler);
    this.replied = replied;
    this.activity = activity;
    this.timeoutHolder = timeoutHolder;
    this.wantsConnectionResult = wantsConnectionResult;
    this.callback = callback;
    this.wantsCacheAction = wantsCacheAction;
  }

  @Override
  public final void onReceiveResult(int code, android.os.Bundle resultData) {
    // The first answer wins, so a call arriving after the timeout replied does nothing.
    if (!replied.compareAndSet(false, true)) return;

    MainActivity activity = this.activity;
    activity.mainHandler.removeCallbacks(timeoutHolder.value);
    boolean wantsConnectionResult = this.wantsConnectionResult;
    ResultSink callback = this.callback;

    Object result;
    if (wantsConnectionResult) {
      result =
          resultData != null ? resultData.getString("connectionResult") : null;
      // Falls back to the last stored status when the service sent none.
      if (result == null) result = activity.lastStatus;
    } else if (this.wantsCacheAction) {
      // Uses 3 when the bundle or the key is missing.
      int cacheAction = resultData != null ? resultData.getInt("cacheAction", 3) : 3;
      result = cacheAction;
    } else {
      boolean running =
          code == 0 && resultData != null && resultData.getBoolean("pu.vpn.RUNNING");
      result = running;
    }

    callback.success(result);
  }
}
