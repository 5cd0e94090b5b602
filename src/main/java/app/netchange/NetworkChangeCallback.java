/*
 * Connectivity callback that forwards network availability, link changes and losses to a
 * GatedRunnable, calling its update only while it is enabled.
 */
package app.netchange;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
  public final GatedRunnable handler;

  public NetworkChangeCallback(final GatedRunnable handler) {
    super();
    this.handler = handler;
  }

  @Override
  public final void onAvailable(final Network network) {
    final var handler = this.handler;
    // The Network argument is never read, which lets the other callbacks pass null.
    if (handler.enabled) {
      handler.update();
    }
  }

  // Link changes and losses are handled the same way as a new network.
  @Override
  public final void onLinkPropertiesChanged(
      final Network network, final LinkProperties linkProperties) {
    onAvailable(null);
  }

  @Override
  public final void onLost(final Network network) {
    onAvailable(null);
  }
}
