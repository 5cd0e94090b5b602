/*
 * Checks the active network through a chain of early returns: it must exist, have capabilities,
 * use a VPN transport and offer internet. From Android Q the VPN owner's uid is read, and a
 * network owned by this app is rejected. Below Q the owner counts as unknown, and the
 * running-service list decides instead.
 */
package app.vpn;

import com.obtetro.gote.PuVpnService;

import functions.Supplier2;

import runtime.Checks;

/// Returns the active network when it is a foreign VPN with internet access,
/// else null.
public final class VpnNetworkFinder implements Supplier2 {
  public final android.content.Context context;
  public final android.net.ConnectivityManager connectivityManager;

  public VpnNetworkFinder(
      android.content.Context context, android.net.ConnectivityManager connectivityManager) {
    this.context = context;
    this.connectivityManager = connectivityManager;
  }

  @Override
  public final Object invoke() {
    int version = android.os.Build.VERSION.SDK_INT;
    android.content.Context context = this.context;
    android.net.ConnectivityManager connectivityManager = this.connectivityManager;

    android.net.Network active = connectivityManager.getActiveNetwork();
    if (active == null) return null;
    android.net.NetworkCapabilities capabilities =
        connectivityManager.getNetworkCapabilities(active);
    if (capabilities == null) return null;

    // Only a VPN transport with internet capability counts.
    if (!capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) return null;
    if (!capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) return null;

    int owner;
    // getOwnerUid needs API 29; older releases use -1, and on newer ones it may also report -1
    // when the owner is not visible, taking the same path.
    if (version >= android.os.Build.VERSION_CODES.Q) {
      owner = capabilities.getOwnerUid();
    } else {
      owner = -1;
    }

    if (owner == android.os.Process.myUid()) return null;

    // Owner unknown: the network is ours if our VPN service is running.
    if (owner < 0) {
      try {
        android.app.ActivityManager am =
            context.getSystemService(android.app.ActivityManager.class);
        java.util.List<android.app.ActivityManager.RunningServiceInfo> runningServices =
            am.getRunningServices(Integer.MAX_VALUE);
        // getClass() throws for a null list, which the catch turns into a null result.
        runningServices.getClass();
        if (!runningServices.isEmpty()) {
          for (android.app.ActivityManager.RunningServiceInfo s : runningServices) {
            if (s.uid == android.os.Process.myUid()
                && Checks.areEqual(s.service.getClassName(), PuVpnService.class.getName())) {
              return null;
            }
          }
        }
      } catch (Exception e) {
        // Any failure while listing services counts as no foreign VPN.
        return null;
      }
    }

    // Reached when another app owns the VPN, or when the owner is unknown and no PuVpnService of
    // this app is running.
    return active;
  }
}
