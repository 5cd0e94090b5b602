package app.vpn;

import com.obtetro.gote.MainActivity;

import results.ResultSink;

/**
 * Timeout reply. It answers only if no receiver has answered yet, and uses a fallback value.
 */
public final class OnceReplyTask implements Runnable {
  public final java.util.concurrent.atomic.AtomicBoolean replied;
  public final ResultSink reply;
  public final boolean running;
  public final MainActivity activity;
  public final boolean stopping;

  public OnceReplyTask(
      java.util.concurrent.atomic.AtomicBoolean replied,
      ResultSink reply,
      boolean running,
      MainActivity activity,
      boolean stopping) {
    this.replied = replied;
    this.reply = reply;
    this.running = running;
    this.activity = activity;
    this.stopping = stopping;
  }

  @Override
  public final void run() {
    if (!replied.compareAndSet(false, true)) return;
    Object result;
    // The running case returns the last cached status, which may be null. If neither running nor
    // stopping, the reply is false.
    if (running) {
      result = activity.lastStatus;
    } else if (stopping) {
      // Default cache action.
      result = 3;
    } else {
      result = Boolean.FALSE;
    }

    reply.success(result);
  }
}
