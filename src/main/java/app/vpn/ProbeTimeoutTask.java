/*
 * Runs on the prober's handler once a non-blocking connect is pending. It subtracts the time
 * already spent from the timeout. If none is left or the prober is closed, it closes the socket
 * and reports null. Otherwise it stores a watchdog under the fd in pendingTimeouts, listens for
 * the socket becoming writable through ProbeFdListener, and posts the watchdog for the remaining
 * time.
 */
package app.vpn;

import probe.TcpProber;

import work.DeferredTask;

public final class ProbeTimeoutTask implements Runnable {
  public final TcpProber owner;
  public final java.io.FileDescriptor fd;
  public final long startNanos;
  public final int timeoutMs;
  public final ResultConsumer callback;

  public ProbeTimeoutTask(
      TcpProber owner,
      java.io.FileDescriptor fd,
      long startNanos,
      int timeoutMs,
      ResultConsumer callback) {
    this.owner = owner;
    this.fd = fd;
    this.startNanos = startNanos;
    this.timeoutMs = timeoutMs;
    this.callback = callback;
  }

  @Override
  public final void run() {
    TcpProber owner = this.owner;
    android.os.Handler handler = owner.handler;
    int totalMs = this.timeoutMs;
    long startNanos = this.startNanos;
    java.io.FileDescriptor fd = this.fd;
    ResultConsumer callback = this.callback;

    long elapsedMs =
        Math.max(1L, (android.os.SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000L);
    // For example a 1000 ms timeout with 250 ms already spent leaves 750 ms for the watchdog.
    long remainingMs = totalMs - elapsedMs;
    if (owner.closed || remainingMs <= 0L) {
      try {
        android.system.Os.close(fd);
      } catch (android.system.ErrnoException ignored) {
      }
      callback.accept(null);
      return;
    }

    DeferredTask watchdog = new DeferredTask(owner, fd, callback, 2);
    owner.pendingTimeouts.put(fd, watchdog);

    android.os.MessageQueue queue = handler.getLooper().getQueue();
    queue.addOnFileDescriptorEventListener(
        fd, android.os.MessageQueue.OnFileDescriptorEventListener.EVENT_OUTPUT,
        new ProbeFdListener(owner, startNanos, callback));
    handler.postDelayed(watchdog, remainingMs);
  }
}
