/*
 * Deferred Runnable that applies a long value to a payload chosen by kind: 0 hands the value to
 * every observer of the network change notifier, 1 unregisters a Flutter texture, and any other
 * kind quits a Java handler thread before passing the value on.
 */
package app.netchange;

import internal.J.N;

import io.flutter.embedding.engine.FlutterJNI;

import org.chromium.base.JavaHandlerThread;
import org.chromium.net.NetworkChangeNotifier;

/** Runs one of a few deferred actions on a native handle, chosen by {@code kind}. */
public final class CleanupTask implements Runnable {
  public final int kind;
  public final long value;
  public final Object payload;

  public CleanupTask(final long value, final FlutterJNI jni) {
    this.kind = 1;
    this.value = value;
    this.payload = jni;
  }

  public CleanupTask(final Object payload, final long value, final int kind) {
    this.kind = kind;
    this.value = value;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          final var value = this.value;
          for (final var observer :
              ((NetworkChangeNotifier)
                      ((ContextHolder) payload).handler.notifierHolder.notifier)
                  .observers) {
            N.MiJIMrTb((Long) observer, value);
          }
        }
        break;
      case 1:
        {
          final var payload = (FlutterJNI) this.payload;
          final var value = this.value;
          // Skips unregistering when the engine is no longer attached.
          if (payload.isAttached()) payload.unregisterTexture(value);
        }
        break;
      default:
        {
          ((JavaHandlerThread) payload).thread.quit();
          // The handler thread is quit first, and only then is the value handed to N.MYwg$x8E.
          N.MYwg$x8E(value);
        }
    }
  }
}
