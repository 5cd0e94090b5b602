// Stand-in for Chromium's NetworkChangeNotifier: native observers and connection-type notices.
package org.chromium.net;

import internal.J.N;

import java.util.ArrayList;

public class NetworkChangeNotifier {
  /** Handles of the native observers. */
  public final ArrayList<Long> observers = new ArrayList<>();
  /** The current connection type; 0 (unknown) until one is recorded. */
  public int connectionType;
  /** The default network's id; -1 while there is none. */
  public int defaultNetId = -1;

  public int getCurrentDefaultNetId() {
    return defaultNetId;
  }

  /** Tells every observer the connection type and the default network id. */
  public void notifyConnectionTypeChanged(int defaultNetId, int type) {
    for (Long observer : new ArrayList<>(observers)) {
      N.connectionTypeChanged(observer, type, defaultNetId);
    }
  }
}
