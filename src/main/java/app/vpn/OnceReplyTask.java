package app.vpn;

import com.obtetro.gote.MainActivity;

import results.ResultSink;

/**
 * Timeout reply. It answers only if no receiver has answered yet, and uses a fallback value.
 */
public final class OnceReplyTask implements Runnable {
  public final java.util.concurrent.atomic.AtomicBoolean replied;
  public final ResultSink reply;
  public final boolean wantsConnectionResult;
  public final MainActivity activity;
  public final boolean wantsCacheAction;

  public OnceReplyTask(
      java.util.concurrent.atomic.AtomicBoolean replied,
      ResultSink reply,
      boolean wantsConnectionResult,
      MainActivity activity,
      boolean wantsCacheAction) {
    this.replied = replied;
    this.reply = reply;
    this.wantsConnectionResult = wantsConnectionResult;
    this.activity = activity;
    this.wantsCacheAction = wantsCacheAction;
  }

  @Override
  public final void run() {
    if (!replied.compareAndSet(false, true)) return;
    Object result;
    // The connection result is the last cached status, which may be null. If neither the connection
    // result nor the cache action is wanted, the reply is false.
    if (wantsConnectionResult) {
      result = activity.lastStatus;
    } else if (wantsCacheAction) {
      // Default cache action.
      result = 3;
    } else {
      result = Boolean.FALSE;
    }

    reply.success(result);
  }
}
