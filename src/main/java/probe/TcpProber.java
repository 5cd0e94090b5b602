package probe;

import android.os.Handler;
import android.system.ErrnoException;
import android.system.Os;

import app.vpn.ResultConsumer;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Shared state of the TCP probes: the handler their results are posted on, the network they bind
 * to, the executor that connects, and the watchdog of each socket still connecting.
 */
public final class TcpProber {
  public final Handler handler;
  public final Supplier networkSupplier;
  public final ExecutorService executor = Executors.newCachedThreadPool();
  public volatile boolean closed;
  /** Socket to its watchdog; only touched on the handler thread. */
  public final HashMap<FileDescriptor, Runnable> pendingTimeouts = new HashMap<>();

  public TcpProber(Handler handler, Supplier networkSupplier) {
    this.handler = handler;
    this.networkSupplier = networkSupplier;
  }

  /**
   * Ends a connecting probe once: the first of its fd listener and its watchdog removes the other,
   * closes the socket and reports the time, or null.
   */
  public final void complete(FileDescriptor fd, Long elapsedMs, ResultConsumer callback) {
    Runnable watchdog = pendingTimeouts.remove(fd);
    if (watchdog == null) return;
    handler.removeCallbacks(watchdog);
    handler.getLooper().getQueue().removeOnFileDescriptorEventListener(fd);
    try {
      Os.close(fd);
    } catch (ErrnoException ignored) {
    }
    callback.accept(elapsedMs);
  }
}
