/*
 * Answers a stop request sent to PuVpnService with this receiver attached. When it wins the done
 * flag, it removes the timeout runnable from mainHandler. It then replies success with null for
 * result code 0, or an error whose code, message and detail come from the bundle, with defaults
 * for a missing code or message.
 */
package app.vpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import results.ResultSink;
import com.obtetro.gote.MainActivity;
import runtime.TimeoutHolder;

import java.util.concurrent.atomic.AtomicBoolean;

// Single-shot ResultReceiver for stop; the shared flag lets only the first of the service reply
// and the timeout through.
public final class StopResultReceiver extends ResultReceiver {
    public final AtomicBoolean done;
    public final MainActivity act;
    public final TimeoutHolder timeout;
    public final ResultSink cb;

    public StopResultReceiver(AtomicBoolean done, MainActivity act, TimeoutHolder timeout, ResultSink cb, Handler handler) {
        super(handler);
        this.done = done;
        this.act = act;
        this.timeout = timeout;
        this.cb = cb;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle data) {
        if (!done.compareAndSet(false, true)) return;
        act.mainHandler.removeCallbacks(timeout.value);
        if (resultCode == 0) {
            cb.success(null);
        } else {
            String code = data != null ? data.getString("pu.vpn.ERROR_CODE") : null;
            if (code == null) {
                code = "VPN_STOP_FAILED";
            }
            String message = data != null ? data.getString("pu.vpn.ERROR_MESSAGE") : null;
            if (message == null) {
                message = "VPN failed to stop";
            }
            // Unlike the start error, the detail string itself becomes the error details, possibly
            // null.
            cb.error(code, message, data != null ? data.getString("pu.vpn.ERROR_DETAIL") : null);
        }
    }
}
