/*
 * Tests the background channel against one booted launcher per test. setEnhancedKeepAlive is
 * stored in shared preferences, and the running PuVpnService binds or unbinds its companion
 * connection to match it. A notification-permission request is answered from the granted state,
 * from the launcher's denial, or with ACTIVITY_CLOSED when the activity is destroyed, and each
 * time only once. Binding death, a null binding and a revoke each release the companion. bound and
 * unbound count how often one connection appears in the shadow's bound and unbound lists.
 */
package com.obtetro.gote;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import app.vpn.CompanionConnection;
import java.util.Collections;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** Issue 6: channel pu.vpn/background and the companion binding it drives. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * JUnit makes a new instance for each test method, so each test boots its own activity.
   */
  private final AppLauncher host = new AppLauncher().boot();

  private static final String CHANNEL = "pu.vpn/background";
  private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

  private void keepAlive(boolean enabled) {
    // Uses send, not call, because this answer is expected synchronously.
    assertEquals("success null",
        host.send(CHANNEL, "setEnhancedKeepAlive", Map.of("enabled", enabled)).text);
  }

  private void start() throws Exception {
    String answer = host.call("pu.vpn/vpn", "start",
        AppLauncher.startArguments(folder.getRoot().getPath())).text;
    assertTrue(answer, answer.startsWith("success {"));
  }

  private int bound(CompanionConnection c) {
    return Collections.frequency(shadowOf(host.app).getBoundServiceConnections(), c);
  }

  private int unbound(CompanionConnection c) {
    return Collections.frequency(shadowOf(host.app).getUnboundServiceConnections(), c);
  }

  @Test
  public void keepAliveBindsTheCompanionWhileTheTunnelIsUp() throws Exception {
    keepAlive(true);
    assertTrue(host.app.getSharedPreferences("goute_background", 0)
        .getBoolean("enhanced_keep_alive", false));
    // Enabling keep-alive with no tunnel running starts no service.
    assertNull(shadowOf(host.app).peekNextStartedService());
    start();
    CompanionConnection helper = host.vpn.get().helper;
    assertEquals(1, bound(helper));
    assertEquals(0, unbound(helper));

    keepAlive(false);
    // Peek leaves the policy intent queued, so the next step delivers it to the running service.
    Intent policy = shadowOf(host.app).peekNextStartedService();
    assertEquals("pu.vpn.BACKGROUND_POLICY", policy.getAction());
    assertFalse(policy.getBooleanExtra("pu.vpn.BACKGROUND_ENABLED", true));
    host.step();
    assertFalse(host.vpn.get().backgroundEnabled);
    assertEquals(1, unbound(helper));
    assertEquals("success null", host.call("pu.vpn/vpn", "stop", null).text);
    // Stopping the tunnel does not unbind a second time; the count stays 1.
    assertEquals(1, unbound(helper));
  }

  @Test
  public void notificationPermissionIsAnsweredBothWaysAndOnClose() throws Exception {
    shadowOf(host.app).grantPermissions(POST_NOTIFICATIONS);
    assertEquals("success true", host.send(CHANNEL, "requestNotificationPermission", null).text);
    assertNull(shadowOf(host.activity).getLastRequestedPermission());

    shadowOf(host.app).denyPermissions(POST_NOTIFICATIONS);
    shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    AppLauncher.Reply asked = host.send(CHANNEL, "requestNotificationPermission", null);
    // Left unanswered until the dialog result arrives; 9201 is the request code the app uses.
    assertNull(asked.text);
    assertEquals(9201, shadowOf(host.activity).getLastRequestedPermission().requestCode);
    host.step();
    assertEquals("success false", asked.text);
    // A later duplicate result must not answer the call again.
    host.activity.onRequestPermissionsResult(9201, new String[0], new int[0]);
    assertEquals(1, asked.answers);

    // Uses a second launcher to test the destroy path with a request still pending.
    AppLauncher other = new AppLauncher().boot();
    AppLauncher.Reply closed = other.send(CHANNEL, "requestNotificationPermission", null);
    assertNull(closed.text);
    ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(other.activity);
    assertEquals("ACTIVITY_CLOSED", closed.code);
    assertEquals(1, closed.answers);
  }

  @Test
  public void revokeAndALostBindingReleaseTheCompanion() throws Exception {
    keepAlive(true);
    start();
    PuVpnService service = host.vpn.get();
    ComponentName name = new ComponentName(host.app, VpnCompanionService.class);
    service.helper.onBindingDied(name);
    assertReleased(service.helper);
    // After the binding dies, the next step binds the companion again.
    host.step();
    assertEquals(1, bound(service.helper));
    service.helper.onNullBinding(name);
    assertReleased(service.helper);
    // After a null binding, turning keep-alive on again is what brings the binding back on the
    // next step.
    keepAlive(true);
    host.step();
    assertEquals(1, bound(service.helper));
    service.onRevoke();
    // Idling lets the work started by the revoke finish before the release is checked.
    shadowOf(getMainLooper()).idle();
    assertReleased(service.helper);
  }

  private void assertReleased(CompanionConnection c) {
    assertEquals(0, bound(c));
    assertEquals(1, unbound(c));
  }
}
