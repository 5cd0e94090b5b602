/*
 * Reacts to every availability, capability change and loss of a watched network by asking
 * VpnNetworks to choose a network again and rebind the shared transport. The network passed to
 * each callback is ignored, because rebindTransport runs its own lookup.
 */
package app.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

// Rebinds the MEBE transport whenever a monitored network appears, changes or is lost.
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
   public final Context context;
   public final ConnectivityManager connectivityManager;
   /**
    * Forwarded as rebindTransport's excludeVpn argument, which is negated again before the network
    * lookup.
    */
   public final boolean strict;

   public NetworkWatcher(Context context, ConnectivityManager connectivityManager, boolean strict) {
      this.context = context;
      this.connectivityManager = connectivityManager;
      this.strict = strict;
   }

   @Override
   public final void onAvailable(Network network) {
      VpnNetworks.rebindTransport(this.context, this.connectivityManager, this.strict);
   }

   @Override
   public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
      VpnNetworks.rebindTransport(this.context, this.connectivityManager, this.strict);
   }

   @Override
   public final void onLost(Network network) {
      VpnNetworks.rebindTransport(this.context, this.connectivityManager, this.strict);
   }
}
