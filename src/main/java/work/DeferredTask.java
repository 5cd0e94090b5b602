package work;

import app.vpn.ResultConsumer;

import java.io.FileDescriptor;

import probe.TcpProber;

/** The watchdog of a connecting probe: when it fires, the probe ends with null. */
public final class DeferredTask implements Runnable {
  public final TcpProber owner;
  public final FileDescriptor fd;
  public final ResultConsumer callback;
  public final int kind;

  public DeferredTask(TcpProber owner, FileDescriptor fd, ResultConsumer callback, int kind) {
    this.owner = owner;
    this.fd = fd;
    this.callback = callback;
    this.kind = kind;
  }

  @Override
  public final void run() {
    owner.complete(fd, null, callback);
  }
}
