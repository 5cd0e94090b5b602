// Stand-in for the billing client: logs each answered call and tells its listener the result.
package services;

import android.util.Log;

import bridge.ResponseListener;

import com.google.android.gms.internal.play_billing.z_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingConnection {
  public final BroadcastManager broadcastManager;
  /** Every logged answer as "reason/call: result", in order. */
  public final List<String> log = Collections.synchronizedList(new ArrayList<>());

  public BillingConnection(BroadcastManager broadcastManager) {
    this.broadcastManager = broadcastManager;
  }

  public void logResult(int reason, int call, ResponseResult result) {
    String entry = reason + "/" + call + ": " + result;
    log.add(entry);
    Log.w("BillingClient", entry);
  }

  /** Answers a plain call (call 2). */
  public void respondToListener(
      ResponseListener listener, ResponseResult result, int reason, Exception cause) {
    logResult(reason, 2, result);
    listener.onResponse(result);
  }

  /** Answers a query (call 8) with no items. */
  public void respondToQuery(
      ResponseListener listener, ResponseResult result, int reason, Exception cause) {
    logResult(reason, 8, result);
    listener.onItemsResponse(result, z_2.m);
  }

  /** Answers a request that completes (call 11). */
  public void respondToRequest(
      ResponseListener listener, ResponseResult result, int reason, Exception cause) {
    logResult(reason, 11, result);
    listener.onCompleted(result);
  }
}
