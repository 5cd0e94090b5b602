// Stand-in for the Flutter engine's method call: the method name and its arguments.
package calls;

import java.util.Map;

public final class ChannelCall {
  public final String method;
  public final Object arguments;

  public ChannelCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The named entry of map arguments; null when there is none. */
  public final Object argument(String key) {
    return arguments instanceof Map ? ((Map) arguments).get(key) : null;
  }
}
