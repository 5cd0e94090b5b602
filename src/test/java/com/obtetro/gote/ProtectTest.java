/*
 * Tests which network a protected socket is bound to, through MainProtector and through the
 * running service. boot picks the active network's legacy type, and caps replaces one network's
 * capabilities. protect protects a real UDP socket and finds the network whose bound-socket count
 * rose. The order tested is validated active network, then first validated network, then active
 * network, then first usable one. A VPN owned by another uid is used only when not strict. The
 * transport follows NetworkWatcher callbacks until the service stops.
 */
package com.obtetro.gote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo.DetailedState;
import android.os.Process;

import app.vpn.NetworkWatcher;
import app.vpn.VpnNetworks;

import com.leaf.mobile.MebeHttpTransport;

import java.nio.channels.DatagramChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProtectTest {
  AppLauncher host;
  ConnectivityManager cm;

  void boot(int activeType) {
    host = new AppLauncher().boot();
    cm = host.app.getSystemService(ConnectivityManager.class);
    // Network ids follow the legacy type constants, so net(TYPE_VPN) below finds the VPN network.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, activeType, 0, true, true));
  }

  Network net(int id) {
    for (Network n : cm.getAllNetworks()) if (shadowOf(n).getNetId() == id) return n;
    throw new AssertionError("no network " + id);
  }

  /** Sets network id's capabilities to exactly these: 12 INTERNET, 15 NOT_VPN, 16 VALIDATED. */
  NetworkCapabilities caps(int id, int... capabilities) {
    NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
    shadowOf(c).clearCapabilities(); // newInstance starts with NOT_VPN among others
    for (int capability : capabilities) shadowOf(c).addCapability(capability);
    shadowOf(cm).setNetworkCapabilities(net(id), c);
    return c;
  }

  /** Protects a real socket of this machine; answers the network it was bound to, or null. */
  Network protect(boolean strict) throws Exception {
    Network[] all = cm.getAllNetworks();
    int[] before = new int[all.length];
    // Records counts beforehand, so the network bound by this one protect is found from the
    // difference.
    for (int i = 0; i < all.length; i++) before[i] = shadowOf(all[i]).boundSocketCount();
    boolean ok;
    try (DatagramChannel socket = DatagramChannel.open()) {
      // getFDVal is private in the channel implementation; reflection reads the raw descriptor
      // number.
      int fd = ReflectionHelpers.callInstanceMethod(socket, "getFDVal");
      ok = strict ? MainProtector.INSTANCE.protectSocketStrict(fd) : MainProtector.INSTANCE.protectSocket(fd);
    }
    Network bound = null;
    for (int i = 0; i < all.length; i++) {
      if (shadowOf(all[i]).boundSocketCount() > before[i]) {
        // Fails if more than one network gained a bound socket.
        assertNull("bound twice", bound);
        bound = all[i];
      }
    }
    // The protector must report success exactly when some network got the socket.
    assertEquals(bound != null, ok);
    return bound;
  }

  @Test
  public void bindsToThePhysicalNetworkTheRulePicks() throws Exception {
    boot(ConnectivityManager.TYPE_WIFI); // network 1 active, network 0 first
    caps(0, 12, 15, 16);
    caps(1, 12, 15, 16);
    assertEquals(net(1), protect(true)); // validated active
    // The active network is no longer validated, so non-strict mode takes network 0, which is.
    caps(1, 12, 15);
    assertEquals(net(0), protect(false)); // first validated over the active one
    caps(0, 12, 15);
    assertEquals(net(1), protect(true)); // active
    // Without NOT_VPN a network does not count as physical.
    caps(1, 12, 16); // a VPN-like network: not usable
    assertEquals(net(0), protect(false)); // first
  }

  @Test
  public void onlyNonStrictFallsBackToAForeignVpn() throws Exception {
    boot(ConnectivityManager.TYPE_VPN);
    // The physical networks lack INTERNET, so only the VPN network is usable.
    caps(0, 15, 16);
    caps(1, 15, 16);
    NetworkCapabilities vpn = caps(ConnectivityManager.TYPE_VPN, 12);
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    // An owner uid one above ours makes the VPN belong to another app.
    vpn.setOwnerUid(Process.myUid() + 1);
    assertEquals(net(ConnectivityManager.TYPE_VPN), protect(false));
    assertNull(protect(true));
    // An invalid descriptor is refused.
    assertFalse(MainProtector.INSTANCE.protectSocket(-1));
  }

  @Test
  public void monitorsAndRebindsTheTransportUntilDestroyed() throws Exception {
    // Static fields outlive a test, so they are cleared to make the values read below come from
    // this start.
    VpnNetworks.transport = null;
    VpnNetworks.networkCallback = null;
    boot(ConnectivityManager.TYPE_MOBILE); // boot validated network 0
    // A null error code means the start succeeded.
    assertNull(host.call("pu.vpn/vpn", "start", AppLauncher.startArguments(System.getProperty("java.io.tmpdir"))).code);
    MebeHttpTransport transport = VpnNetworks.transport;
    NetworkWatcher watcher = VpnNetworks.networkCallback;
    assertEquals(net(0), transport.network);
    assertTrue(shadowOf(cm).getNetworkCallbacks().contains(watcher));
    try (DatagramChannel socket = DatagramChannel.open()) {
      assertTrue(host.vpn.get().protectSocket(ReflectionHelpers.callInstanceMethod(socket, "getFDVal")));
    }
    assertFalse(host.vpn.get().protectSocketStrict(-1));

    // Network 0 loses INTERNET, but the transport only moves when a callback fires.
    caps(0, 15);
    caps(1, 12, 15, 16);
    assertEquals(net(0), transport.network);
    watcher.onCapabilitiesChanged(net(1), null);
    assertEquals(net(1), transport.network);
    caps(0, 12, 15);
    caps(1, 15);
    // Network 1 is lost and network 0 has INTERNET again, so the transport falls back to it.
    watcher.onLost(net(1));
    assertEquals(net(0), transport.network);
    caps(1, 12, 15, 16);
    watcher.onAvailable(net(1));
    assertEquals(net(1), transport.network);

    // The first start's connection is still up, so this start returns without monitoring.
    host.call("pu.vpn/vpn", "start", AppLauncher.startArguments(System.getProperty("java.io.tmpdir"))); // connected: returns before monitoring
    VpnNetworks.startMonitoring(host.vpn.get(), true, false); // so the guard is called directly
    // Calling startMonitoring again keeps the same transport and registers no second callback.
    assertSame(transport, VpnNetworks.transport);
    assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

    host.call("pu.vpn/vpn", "stop", null);
    // The step acts on the service's stopSelf, so the service is destroyed, the watcher is
    // unregistered and the transport refuses new bindings.
    host.step();
    assertNull(host.vpn);
    assertFalse(shadowOf(cm).getNetworkCallbacks().contains(watcher));
    assertThrows(IllegalStateException.class, () -> transport.bindToNetwork(net(0)));
  }
}
