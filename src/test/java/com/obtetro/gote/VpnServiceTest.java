/*
 * Drives the pu.vpn/vpn channel of a booted AppLauncher under Robolectric and checks the codes,
 * values and texts of its replies for start, stop, status, consent and service lifecycle. A reply
 * from host.call is read at once, while one from host.send fills in later: the tests finish it by
 * stepping the host or by advancing main-looper time to reach a timeout.
 * ShadowVpnService.setPrepareResult with an Intent makes VPN consent needed, which parks a start
 * behind activity request 9001, and null grants it. That setting is static, so tests set it back
 * before relying on granted consent.
 */
package com.obtetro.gote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.system.Os;

import app.vpn.ResultDispatcher;
import app.vpn.StartErrorTask;

import host.RawDescriptors;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
  /**
   * A new folder for each test; its root path is what start() passes as the start arguments'
   * directory.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * JUnit makes a new instance for each test, so each test boots its own launcher and activity.
   */
  private final AppLauncher host = new AppLauncher().boot();

  /**
   * Tests edit the returned map, for example by removing sid or blanking mode, and call start()
   * again when they need the arguments unchanged.
   */
  private Map<String, Object> start() {
    return AppLauncher.startArguments(folder.getRoot().getPath());
  }

  /**
   * Answers are read straight from the returned reply, so this is only used where the call
   * completes within it.
   */
  private AppLauncher.Reply vpn(String method, Object args) throws Exception {
    return host.call("pu.vpn/vpn", method, args);
  }

  /**
   * Clears the services recorded as started so far, then advances the main looper's clock by
   * millis, running the delayed messages that fall due. The tests pass 30 s, 1.5 s and 5 s to
   * reach the start, query and stop timeouts.
   */
  private void idleFor(long millis) {
    shadowOf(host.app).clearStartedServices();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void startStatusAndStop() throws Exception {
    // A successful start answers with the connection result as JSON text, which must name node-7.
    String result = (String) vpn("start", start()).value;
    assertTrue(result.contains("\"node_id\":\"node-7\""));
    assertEquals(true, vpn("status", null).value);
    assertEquals(result, vpn("connectionResult", null).value);
    // The node cache action is 2 while connected and 3 once stopped, as checked further down.
    assertEquals(2, vpn("nodeCacheAction", null).value);
    // A successful stop answers with a null value, shown as the text "success null", and clears
    // host.vpn.
    assertEquals("success null", vpn("stop", null).text);
    assertNull(host.vpn);
    assertEquals(false, vpn("status", null).value);
    assertEquals(3, vpn("nodeCacheAction", null).value);
    // Stopping again with nothing running still succeeds.
    assertEquals("success null", vpn("stop", null).text);
  }

  @Test
  public void startFailures() throws Exception {
    Map<String, Object> args = start();
    args.remove("sid");
    // A missing sid fails the start in general, while a blank mode is rejected as an invalid
    // argument.
    assertEquals("VPN_START_FAILED", vpn("start", args).code);
    args = start();
    args.put("mode", "");
    assertEquals("VPN_INVALID_ARGUMENT", vpn("start", args).code);
    AppLauncher.Reply reply = host.send("pu.vpn/vpn", "start", start());
    ShadowVpnService.setPrepareResult(new Intent());
    while (reply.text == null) host.step();
    assertEquals("VPN_ESTABLISH_FAILED", reply.code);
    ShadowVpnService.setPrepareResult(null);
    reply = host.send("pu.vpn/vpn", "start", start());
    // This start is never stepped, so only the 30 s of looper time ends it with VPN_START_TIMEOUT.
    idleFor(30_000);
    assertEquals("VPN_START_TIMEOUT", reply.code);
  }

  @Test
  public void permissionAndSupersededStarts() throws Exception {
    ShadowVpnService.setPrepareResult(new Intent());
    AppLauncher.Reply parked = host.send("pu.vpn/vpn", "start", start());
    // With consent needed, the start parks and asks for the consent activity with request code
    // 9001.
    assertEquals(9001, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
    // A second start while one is parked is refused at once.
    assertEquals("VPN_START_IN_PROGRESS", vpn("start", start()).code);
    host.activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
    assertEquals("VPN_PERMISSION_DENIED", parked.code);
    parked = host.send("pu.vpn/vpn", "start", start());
    // A stop while a start waits for consent succeeds and cancels the parked start.
    assertEquals("success null", vpn("stop", null).text);
    assertEquals("VPN_START_CANCELLED", parked.code);
    parked = host.send("pu.vpn/vpn", "start", start());
    ShadowVpnService.setPrepareResult(null);
    host.activity.onActivityResult(9001, Activity.RESULT_OK, null);
    // The newer start is sent after consent is granted but before stepping, so it supersedes the
    // parked one. Each reply must be answered exactly once.
    AppLauncher.Reply newer = host.send("pu.vpn/vpn", "start", start());
    while (parked.text == null || newer.text == null) host.step();
    assertEquals("VPN_START_CANCELLED", parked.code);
    assertEquals(1, parked.answers);
    assertEquals(1, newer.answers);

    ShadowVpnService.setPrepareResult(new Intent());
    parked = host.send("pu.vpn/vpn", "start", start());
    // Destroying the activity answers a start that is still waiting for consent with
    // ACTIVITY_CLOSED.
    ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(host.activity);
    assertEquals("ACTIVITY_CLOSED", parked.code);
  }

  @Test
  public void stopAndStatusFailures() throws Exception {
    vpn("start", start());
    // Closes the service's tun descriptor from outside, so the following stop finds it already
    // closed and fails.
    Os.close(RawDescriptors.wrap(host.vpn.get().tunFd));
    AppLauncher.Reply stop = vpn("stop", null);
    assertEquals("VPN_STOP_FAILED", stop.code);
    assertTrue(((String) stop.details).contains("was closed before stop"));
    // After the failed stop nothing remains running, so a second stop succeeds.
    assertEquals("success null", vpn("stop", null).text);
    vpn("start", start());
    AppLauncher.Reply status = host.send("pu.vpn/vpn", "status", null);
    AppLauncher.Reply action = host.send("pu.vpn/vpn", "nodeCacheAction", null);
    AppLauncher.Reply result = host.send("pu.vpn/vpn", "connectionResult", null);
    // The three queries are sent but not stepped; after 1.5 s of looper time they answer as if
    // nothing were running: false, action 3, and the status the activity last stored.
    idleFor(1_500);
    assertEquals(false, status.value);
    assertEquals(3, action.value);
    assertEquals(host.activity.lastStatus, result.value);
    stop = host.send("pu.vpn/vpn", "stop", null);
    idleFor(5_000);
    // A stop that is never stepped ends after 5 s of looper time with VPN_STOP_TIMEOUT.
    assertEquals("VPN_STOP_TIMEOUT", stop.code);
  }

  @Test
  public void nativeStartOutcome() throws Exception {
    Map<String, Object> args = start();
    args.put("ruleDirectory", folder.getRoot().getPath() + "/missing");
    AppLauncher.Reply failed = vpn("start", args);
    assertEquals("VPN_NATIVE_START_FAILED", failed.code);
    // A native start failure carries a details map whose detail text names the cause, and leaves
    // no service behind.
    assertTrue(((Map) failed.details).get("detail").toString().contains("does not exist"));
    assertNull(host.vpn);

    vpn("start", start());
    PuVpnService service = host.vpn.get();
    List<Bundle> answers = new ArrayList<>();
    // Replaces the pending receiver so that the answers of the error tasks below can be collected.
    service.pendingReceiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int code, Bundle data) {
        answers.add(data);
      }
    };
    service.running = true;
    // A task from the previous generation is ignored: nothing is answered.
    new StartErrorTask(service.generation - 1, service, 0, new RuntimeException("old"), 1).run();
    assertTrue(answers.isEmpty());
    // A task of the current generation answers with the error's message as ERROR_DETAIL and resets
    // tunFd to -1.
    new StartErrorTask(service.generation, service, 0, new UnsatisfiedLinkError("abi"), 0).run();
    assertEquals("abi", answers.get(0).getString("pu.vpn.ERROR_DETAIL"));
    assertEquals(-1, service.tunFd);
    // Start id 0 is not the newest, yet the failed start stops the service.
    host.step();
    assertNull(host.vpn);

    vpn("start", start());
    service = host.vpn.get();
    // A dispatcher whose handle differs from the service's start handle leaves the service
    // running.
    new ResultDispatcher(service, service.startHandle + 1, 1).run();
    assertFalse(shadowOf(service).isStoppedBySelf());
    // With the matching handle, the tun is closed (tunFd -1) and the service stops itself.
    new ResultDispatcher(service, service.startHandle, 1).run();
    assertEquals(-1, service.tunFd);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  /** Whether descriptor fd is still open once the start threads have ended. */
  private static boolean openAfterStart(int fd) throws InterruptedException {
    // Waits for every thread named pu-vpn-start, so any close they make has happened before the
    // check.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("pu-vpn-start")) thread.join();
    }
    // On Linux, /proc/self/fd has an entry for each descriptor this process holds open.
    return Files.exists(Paths.get("/proc/self/fd/" + fd));
  }

  @Test
  public void serviceLifecycle() throws Exception {
    Intent intent = new Intent(host.app, PuVpnService.class).setAction("pu.vpn.START");
    List<Bundle> answers = new ArrayList<>();
    intent.putExtra("pu.vpn.RESULT_RECEIVER", new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int code, Bundle data) {
        answers.add(data);
      }
    });
    intent.putExtra("mustConnectJson", "[]");
    for (Map.Entry<String, Object> entry : start().entrySet()) {
      // Only String values are copied into the intent; other start arguments are left out.
      if (entry.getValue() instanceof String) intent.putExtra(entry.getKey(), (String) entry.getValue());
    }
    // The runtime never takes this start's tun: its rule directory is missing.
    intent.putExtra("ruleDirectory", folder.getRoot().getPath() + "/missing");
    // Called directly, so the looper runs nothing in between: the first start is still in flight
    // when the second comes and when the service is destroyed or stopped.
    PuVpnService starting = Robolectric.buildService(PuVpnService.class, intent).create().get();
    starting.onStartCommand(intent, 0, 1);
    int tun = starting.tunFd;
    starting.onStartCommand(intent, 0, 2);
    starting.onDestroy();
    // The second start is refused while the first is in flight, and destroying the service answers
    // the first with VPN_SERVICE_STOPPED.
    assertEquals("VPN_START_IN_PROGRESS", answers.get(0).getString("pu.vpn.ERROR_CODE"));
    assertEquals("VPN_SERVICE_STOPPED", answers.get(1).getString("pu.vpn.ERROR_CODE"));
    // The first start's tun must end up closed once its start thread finishes.
    assertFalse(openAfterStart(tun));
    starting = Robolectric.buildService(PuVpnService.class, intent).create().get();
    starting.onStartCommand(intent, 0, 1);
    tun = starting.tunFd;
    // A STOP command while a start is in flight must also close that start's tun.
    starting.onStartCommand(new Intent().setAction("pu.vpn.STOP"), 0, 2);
    assertFalse(openAfterStart(tun));

    ServiceController<PuVpnService> controller = Robolectric.buildService(PuVpnService.class,
        new Intent().setAction("pu.vpn.BACKGROUND_POLICY")).create().startCommand(0, 1);
    // A BACKGROUND_POLICY command only makes the service stop itself.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());

    vpn("start", start());
    PuVpnService service = host.vpn.get();
    // A metered disconnect for an older generation is ignored: idling starts no service.
    service.onMeteredDisconnect(service.generation - 1);
    shadowOf(getMainLooper()).idle();
    assertNull(shadowOf(host.app).peekNextStartedService());
    // A disconnect for the current generation ends the connection, so host.vpn is null after a
    // step.
    service.onMeteredDisconnect(service.generation);
    host.step();
    assertNull(host.vpn);
  }
}
