/*
 * Runs on the prober's looper when the connecting socket becomes writable. A successful
 * getpeername yields the elapsed time since startNanos, in whole milliseconds and at least 1. The
 * result, or null for a failed connect, goes with the fd to TcpProber.complete.
 */
package app.vpn;

import probe.TcpProber;

public final class ProbeFdListener implements android.os.MessageQueue.OnFileDescriptorEventListener {
  public final TcpProber owner;
  public final long startNanos;
  public final ResultConsumer callback;

  public ProbeFdListener(TcpProber owner, long startNanos, ResultConsumer callback) {
    this.owner = owner;
    this.startNanos = startNanos;
    this.callback = callback;
  }

  @Override
  public final int onFileDescriptorEvents(java.io.FileDescriptor fd, int events) {
    long startNanos = this.startNanos;
    TcpProber owner = this.owner;
    // getpeername only succeeds once the connection is established.
    Long elapsedMs = null;
    try {
      android.system.Os.getpeername(fd);
      elapsedMs = Math.max(1L, (android.os.SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000L);
    } catch (android.system.ErrnoException ignored) {
    }
    owner.complete(fd, elapsedMs, this.callback);
    // Returning 0 unregisters this listener, so it fires once per socket.
    return 0;
  }
}
