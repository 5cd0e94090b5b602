package app.vpn;

import results.ResultSink;

/// Passes a probe's elapsed milliseconds, or null, to the channel result.
public final class ResultConsumer implements java.util.function.Consumer {
  public final ResultSink reply;

  public ResultConsumer(ResultSink reply) {
    this.reply = reply;
  }

  @Override
  public final void accept(Object result) {
    // The result must be a Long or null. Null means the probe failed or ran out of time.
    Long elapsedMs = (Long) result;

    reply.success(elapsedMs);
  }
}
