/*
 * Receives the VPN service's start reply on the given handler. After winning the shared replied
 * flag, it cancels the timeout and compares its requestId with the activity's cachedRevision. A
 * mismatch means a later start or stop bumped the revision, so the caller gets
 * VPN_START_CANCELLED. Otherwise it clears startRequested and stores the bundle's connectionResult
 * as lastStatus. It then replies success for code 0, or an error built from the bundle for any
 * other code.
 */
package app.vpn;

import com.obtetro.gote.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import maps.Maps;

import results.ResultSink;

import runtime.TimeoutHolder;

import tuples.KeyValue;

/// Turns the VPN service's start result into a single reply; `replied` makes
/// sure only the first of this receiver and the timeout answers.
public final class StartResultReceiver extends android.os.ResultReceiver {
  public final java.util.concurrent.atomic.AtomicBoolean replied;
  public final MainActivity activity;
  public final TimeoutHolder timeoutHolder;
  public final long requestId;
  public final ResultSink callback;

  public StartResultReceiver(
      java.util.concurrent.atomic.AtomicBoolean replied,
      MainActivity activity,
      TimeoutHolder timeoutHolder,
      long requestId,
      ResultSink callback,
      android.os.Handler handler) {
    super(handler);
    this.replied = replied;
    this.activity = activity;
    this.timeoutHolder = timeoutHolder;
    this.requestId = requestId;
    this.callback = callback;
  }

  @Override
  public final void onReceiveResult(int code, android.os.Bundle resultData) {
    if (!replied.compareAndSet(false, true)) return;

    MainActivity activity = this.activity;
    // The timeout runnable is removed from mainHandler now that this reply has claimed the flag.
    activity.mainHandler.removeCallbacks(timeoutHolder.value);
    long requestId = this.requestId;
    ResultSink callback = this.callback;

    // A newer start or a stop superseded this request.
    if (requestId != activity.cachedRevision) {
      callback.error(
          "VPN_START_CANCELLED",
          "Connection cancelled", null
      );
      return;
    }

    activity.startRequested = false;
    // Stored even on failure, so the error details below carry the same connection text.
    String connectionResult = resultData != null ? resultData.getString("connectionResult") : null;
    activity.lastStatus = connectionResult;
    if (code == 0) {
      callback.success(connectionResult);
      return;
    }
    String errorCode =
        resultData != null ? resultData.getString("pu.vpn.ERROR_CODE") : null;
    // Missing code and message fall back to fixed defaults, while a missing detail stays null.
    if (errorCode == null) errorCode = "VPN_START_FAILED";
    String errorMessage =
        resultData != null ? resultData.getString("pu.vpn.ERROR_MESSAGE") : null;
    if (errorMessage == null) errorMessage = "VPN failed to start";
    String errorDetail =
        resultData != null ? resultData.getString("pu.vpn.ERROR_DETAIL") : null;

    KeyValue detail = new KeyValue("detail", errorDetail);
    KeyValue connection = new KeyValue(
        "connection", activity.lastStatus);

    // LinkedHashMap keeps detail before connection in the error details map.
    Map map = new LinkedHashMap<>(Maps.capacityFor(2));
    map.put(detail.key, detail.value);
    map.put(connection.key, connection.value);
    callback.error(errorCode, errorMessage, map);
  }
}
