/*
 * Each get() fetches the connectivity service from the held activity and delegates to
 * VpnNetworks.findBoundNetwork with the flag false, caching nothing between calls.
 */
package app.vpn;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obtetro.gote.MainActivity;

import java.util.function.Supplier;

/// Supplies the network that [TcpProbeTask] binds its sockets to.
public final class ConnectivityNetworkSupplier implements Supplier {
  public final MainActivity activity;

  public ConnectivityNetworkSupplier(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final Object get() {
    Context context = this.activity;
    Object service = context.getSystemService("connectivity");
    // getClass() throws NullPointerException when the service is null, so the cast never sees
    // null.
    service.getClass();
    android.net.ConnectivityManager connectivityManager = (ConnectivityManager) service;

    return VpnNetworks.findBoundNetwork(context, connectivityManager, false);
  }
}
