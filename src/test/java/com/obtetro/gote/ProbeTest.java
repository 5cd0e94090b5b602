/*
 * Tests probeNode and networkAvailable on the vpn channel. A probe really connects to a loopback
 * listener and answers the elapsed time as a Long. It answers null when the connection is refused,
 * the address is malformed or blank, or the port is out of range. A pending probe is also ended
 * with null, and its socket closed, by the watchdog or by destroying the activity. connecting
 * waits until the prober has registered a socket in pendingTimeouts and returns it.
 */
package com.obtetro.gote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import host.ShadowHostLinux;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
  private final AppLauncher host = new AppLauncher().boot();

  private AppLauncher.Reply probe(String address, int port, int timeoutMs) throws Exception {
    return host.call("pu.vpn/vpn", "probeNode", Map.of("address", address, "port", port, "timeoutMs", timeoutMs));
  }

  @Test
  public void probeMeasuresARealConnect() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      // Port 0 takes a free ephemeral port; a backlog of 5 lets the connect complete. The measured
      // time is at least 1.
      assertTrue((Long) probe("127.0.0.1", listener.getLocalPort(), 2000).value >= 1);
    }
    int closed;
    // Closing the listener leaves a port that refuses connections.
    try (ServerSocket listener = new ServerSocket(0)) {
      closed = listener.getLocalPort();
    }
    assertEquals("success null", probe("127.0.0.1", closed, 2000).text);
    // An unclosed bracket is not a valid address.
    assertEquals("success null", probe("[::1", 80, 2000).text);
    assertEquals("success null", host.send("pu.vpn/vpn", "probeNode", Map.of("address", " ", "port", 80)).text);
    // 65536 is one past the highest port; these cases use send because they are answered without
    // waiting.
    assertEquals("success null", host.send("pu.vpn/vpn", "probeNode", Map.of("address", "a", "port", 65536)).text);
  }

  @Test
  public void watchdogAndCloseAnswerNull() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      AppLauncher.Reply watched = host.send("pu.vpn/vpn", "probeNode",
          Map.of("address", "127.0.0.1", "port", listener.getLocalPort(), "timeoutMs", 100));
      FileDescriptor socket = connecting();
      // The listener is never told: the watchdog ends the probe when the 300 ms floor is spent.
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(298));
      assertNull(watched.text);
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2));
      assertEquals("success null", watched.text);
      assertTrue(!ShadowHostLinux.isOpen(socket));

      AppLauncher.Reply pending = host.send("pu.vpn/vpn", "probeNode",
          Map.of("address", "127.0.0.1", "port", listener.getLocalPort()));
      socket = connecting();
      // Destroying the activity answers the pending probe, closes its socket and shuts down the
      // prober's executor.
      host.activity.onDestroy();
      assertEquals("success null", pending.text);
      assertTrue(!ShadowHostLinux.isOpen(socket));
      assertTrue(host.activity.prober.executor.isShutdown());
    }
  }

  private FileDescriptor connecting() throws Exception {
    // The connect is set up on the prober's executor thread, so this sleeps and idles until a
    // timeout is registered.
    while (host.activity.prober.pendingTimeouts.isEmpty()) {
      Thread.sleep(1);
      shadowOf(getMainLooper()).idle();
    }
    return host.activity.prober.pendingTimeouts.keySet().iterator().next();
  }

  @Test
  public void networkAvailability() throws Exception {
    assertEquals(true, host.call("pu.vpn/vpn", "networkAvailable", null).value);
    // With no networks the answer is false; once the connectivity service is removed, the answer
    // is null.
    shadowOf(host.app.getSystemService(android.net.ConnectivityManager.class)).clearAllNetworks();
    assertEquals(false, host.call("pu.vpn/vpn", "networkAvailable", null).value);
    Shadow.<ShadowContextImpl>extract(host.activity.getBaseContext()).removeSystemService(Context.CONNECTIVITY_SERVICE);
    assertEquals("success null", host.call("pu.vpn/vpn", "networkAvailable", null).text);
  }
}
