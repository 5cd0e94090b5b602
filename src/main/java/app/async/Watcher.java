package app.async;

/** Satisfied once its host has reported fully drawn at least {@code reports} times. */
public final class Watcher {
    public final ContentHost host;
    public final int reports;

    public Watcher(ContentHost host, int reports) {
        this.host = host;
        this.reports = reports;
    }

    public final boolean isSatisfied() {
        return host.reportCount() >= reports;
    }
}
