package app.async;

/** A result that completes when its watcher is satisfied; once done it stays done. */
public final class PendingResult {
    public final Watcher watcher;
    private volatile boolean done;

    public PendingResult(Watcher watcher) {
        this.watcher = watcher;
    }

    /** Re-checks the watcher and returns whether the result is done. */
    public final boolean check() {
        if (!done && watcher.isSatisfied()) {
            done = true;
        }
        return done;
    }

    public final boolean isDone() {
        return done;
    }
}
