// Stand-in for the Flutter engine's method-call handler of one channel.
package handlers;

import calls.ChannelCall;
import results.ResultSink;

public interface CallHandler {
  void onMethodCall(ChannelCall call, ResultSink result);
}
