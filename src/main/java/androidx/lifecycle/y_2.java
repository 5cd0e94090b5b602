package androidx.lifecycle;

import app.vpn.ResultConsumer;

/** Posted when a probe fails before connecting: its caller gets null. */
public final class y_2 implements Runnable {
  public final int kind;
  public final Object target;

  public y_2(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    ((ResultConsumer) target).accept(null);
  }
}
