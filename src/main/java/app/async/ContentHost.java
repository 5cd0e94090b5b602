package app.async;

import java.util.ArrayList;

/**
 * A screen that reports when its content is fully drawn. Each report is counted and tells the
 * registered notifiers, which complete their pending results once enough reports have arrived.
 */
public final class ContentHost {
    /** Lock for work tied to this host, such as its lazily computed values. */
    public final Object state = new Object();
    public final Notifier notifier = new Notifier();
    private int reports;

    public final void reportFullyDrawn() {
        synchronized (state) {
            reports++;
        }
        notifier.dispatch();
    }

    public final int reportCount() {
        synchronized (state) {
            return reports;
        }
    }

    /** The listeners waiting for reports; each is told at once when registered. */
    public static final class Notifier {
        private final ArrayList<ResultNotifier> listeners = new ArrayList<>();

        public final void register(ResultNotifier listener) {
            synchronized (this) {
                listeners.add(listener);
            }
            listener.run();
        }

        public final synchronized void unregister(ResultNotifier listener) {
            listeners.remove(listener);
        }

        final void dispatch() {
            final ResultNotifier[] current;
            synchronized (this) {
                current = listeners.toArray(new ResultNotifier[0]);
            }
            for (ResultNotifier listener : current) {
                listener.run();
            }
        }
    }
}
