/*
 * Base type for network handlers: subclasses provide attach and start, and the no-argument
 * constructor gives each instance an empty insertion-ordered requestMap.
 */
package app.netchange;

import java.util.LinkedHashMap;

public abstract class AbstractNetworkHandler {

  public Object requestMap;

  public abstract void attach(GatedRunnable handler);

  public abstract void start();

  public AbstractNetworkHandler() {
    requestMap = new LinkedHashMap<Object, Object>();
  }

  // Leaves requestMap unset.
  public AbstractNetworkHandler(final int ignored) {}
}
