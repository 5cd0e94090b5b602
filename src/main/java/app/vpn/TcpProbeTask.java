/*
 * Runs on the prober's executor and measures the TCP connect time to host and port over the
 * network from networkSupplier. It resolves the host on that network, opens a non-blocking socket
 * bound to it, and starts the connect. An immediate connect posts the elapsed milliseconds through
 * ResultDispatcher. An in-progress connect hands the socket to ProbeTimeoutTask on the handler.
 * Any failure posts ProbeFailedTask. Every reply is posted to the handler rather than given on
 * this thread.
 */
package app.vpn;

import probe.TcpProber;

public final class TcpProbeTask implements Runnable {
  public final TcpProber probeContext;
  public final String host;
  public final int port;
  public final int timeoutMs;
  public final ResultConsumer callback;

  public TcpProbeTask(
      TcpProber probeContext, String host, int port, int timeoutMs, ResultConsumer callback) {
    this.probeContext = probeContext;
    this.host = host;
    this.port = port;
    this.timeoutMs = timeoutMs;
    this.callback = callback;
  }

  @Override
  public final void run() {
    TcpProber probeContext = this.probeContext;
    android.os.Handler handler = probeContext.handler;
    String host = this.host;
    int port = this.port;
    int timeoutMs = this.timeoutMs;
    ResultConsumer callback = this.callback;

    java.io.FileDescriptor fd = null;

    try {
      android.net.Network network =
          (android.net.Network) probeContext.networkSupplier.get();
      if (network == null) {
        throw new IllegalStateException("No probe network");
      }
      // Only the first resolved address is tried, and its family picks AF_INET6 or AF_INET for the
      // socket.
      java.net.InetAddress address = network.getAllByName(host)[0];
      int domain =
          address instanceof java.net.Inet6Address
              ? android.system.OsConstants.AF_INET6
              : android.system.OsConstants.AF_INET;
      fd =
          android.system.Os.socket(
              domain,
              android.system.OsConstants.SOCK_STREAM | android.system.OsConstants.SOCK_NONBLOCK,
              0);
      network.bindSocket(fd);

      long startNanos = android.os.SystemClock.elapsedRealtimeNanos();
      try {
        android.system.Os.connect(fd, address, port);
      } catch (android.system.ErrnoException e) {
        if (e.errno != android.system.OsConstants.EINPROGRESS) {
          throw e;
        }
        java.io.FileDescriptor capturedFd = fd;
        boolean posted =
            handler.post(
                new ProbeTimeoutTask(probeContext, capturedFd, startNanos, timeoutMs, callback));
        // If post fails, fd stays set and the finally block closes it.
        if (posted) {
          // The posted task now owns the socket and closes it.
          fd = null;
        }
        return;
      }

      // Elapsed is at least 1 ms; for example 0.4 ms truncates to 0 and becomes 1.
      long elapsed =
          Math.max(1L, (android.os.SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000L);
      handler.post(new ResultDispatcher(callback, elapsed, 0));
    } catch (Exception e) {
      handler.post(new ProbeFailedTask(callback));
    } finally {
      if (fd != null) {
        try {
          android.system.Os.close(fd);
        } catch (android.system.ErrnoException ignored) {
        }
      }
    }
  }
}
