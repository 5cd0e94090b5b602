/*
 * Computes a value at most once, on the first getValue call, while holding the shared lock, then
 * keeps returning the stored result.
 */
package app.async;

import functions.Supplier2;

/** Computes its value once, on first use, under the given lock. */
public final class LazyState {
    public final Object state;
    private Supplier2 initializer;
    private Object value;

    public LazyState(Object state, Supplier2 initializer) {
        this.state = state;
        this.initializer = initializer;
    }

    public final Object getValue() {
        synchronized (state) {
            if (initializer != null) {
                value = initializer.invoke();
                // Cleared only after invoke returns, so an initializer that throws runs again on
                // the next call.
                initializer = null;
            }
            return value;
        }
    }
}
