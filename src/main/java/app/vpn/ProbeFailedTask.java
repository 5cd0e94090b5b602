package app.vpn;

/** Posted when a probe fails before connecting: its caller gets null. */
public final class ProbeFailedTask implements Runnable {
  public final ResultConsumer callback;

  public ProbeFailedTask(ResultConsumer callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    callback.accept(null);
  }
}
