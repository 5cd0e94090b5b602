package app.async;

/** Re-checks a pending result when its host reports, and unregisters once the result is done. */
public final class ResultNotifier implements Runnable {
    public final PendingResult result;
    public final ContentHost host;

    public ResultNotifier(PendingResult result, ContentHost host) {
        this.result = result;
        this.host = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (result.check()) {
            host.notifier.unregister(this);
        }
    }
}
