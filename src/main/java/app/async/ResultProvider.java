/*
 * Builds the value for one of three behaviours chosen by kind: reporting the host as fully drawn,
 * wrapping the host's state lazily, or creating a pending result. For the pending result on API 33
 * and above, a ResultNotifier must be registered with the host's notifier on the main thread. Off
 * that thread, registration is posted to the main looper through TaskRunnable kind 0.
 */
package app.async;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import lang.Unit;
import functions.Supplier2;
import runtime.Checks;
import support.LambdaBase;

public final class ResultProvider extends LambdaBase implements Supplier2 {
    public final int kind;
    public final ContentHost host;

    public ResultProvider(ContentHost contentHost, int kind) {
        super(0);
        this.kind = kind;
        this.host = contentHost;
    }

    @Override // functions.Supplier2
    public final Object invoke() {
        final Unit unit = Unit.INSTANCE;
        ContentHost contentHost = this.host;
        switch (kind) {
            case 0:
                contentHost.reportFullyDrawn();
                return unit;
            case 1:
                // The wrapped provider has kind 0, so evaluating it later reports the host as
                // fully drawn.
                return new LazyState(contentHost.state, new ResultProvider(contentHost, 0));
            default:
                final PendingResult pendingResult = new PendingResult(new Watcher(contentHost, 1));
                // Below API 33 nothing is registered, yet the pending result is still returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!Checks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        new Handler(Looper.getMainLooper()).post(new TaskRunnable(contentHost, 0, pendingResult));
                    } else {
                        contentHost.notifier.register(new ResultNotifier(pendingResult, contentHost));
                    }
                }
                return pendingResult;
        }
    }
}
