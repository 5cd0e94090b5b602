/*
 * Drives MainActivity under Robolectric the way its embedder would, for both the JSON-lines runner
 * and the other tests in this package. boot fakes VPN consent, a validated Wi-Fi network and a
 * bindable companion service, then starts the activity. send hands a call to the activity's
 * handler for that channel and collects the answer in a Reply. call keeps running step until that
 * Reply has text. step advances the main looper by the real time since the last step, starts or
 * stops PuVpnService as intents and stopSelf calls require, and denies each new permission request
 * once.
 */
package com.obtetro.gote;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;

import calls.ChannelCall;

import handlers.CallHandler;

import host.ShadowHostLinux;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import results.ResultSink;

/**
 * The app's start under Robolectric, its host here: boots MainActivity, hands it each channel call
 * of the JSON-lines file named by -Dapp.calls and prints each answer. It plays the host's part and
 * no more: it runs the main looper in step with the clock, tells connecting sockets' listeners that
 * they may write, runs the services the app starts, and declines permission dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  public final Application app = RuntimeEnvironment.getApplication();
  public MainActivity activity;
  public ServiceController<PuVpnService> vpn;
  /**
   * Last start id handed to PuVpnService; ids run 1, 2, 3 and so on, and the stopSelf check
   * compares against this value.
   */
  private int startId;
  /**
   * nanoTime of the previous step; step idles the looper by the gap, so posted delays run at
   * wall-clock pace.
   */
  private long clock = System.nanoTime();
  /**
   * The permission request already denied; getLastRequestedPermission keeps returning the same
   * object, so this stops it being answered twice.
   */
  private ShadowActivity.PermissionsRequest declined;

  /** One call's answer, as the Dart side would get it. */
  public static final class Reply implements ResultSink {
    public final String channel;
    public final String method;
    /**
     * Volatile because handlers may answer from other threads while call polls text from the test
     * thread.
     */
    public volatile String text;
    public volatile Object value;
    public volatile String code;
    public volatile Object details;
    /**
     * Counts every answer, so tests can check that a call was answered exactly once.
     */
    public volatile int answers;

    public Reply(String channel, String method) {
      this.channel = channel;
      this.method = method;
    }

    @Override
    public void success(Object result) {
      value = result;
      answer("success " + result);
    }

    @Override
    public void error(String code, String message, Object details) {
      this.code = code;
      this.details = details;
      answer("error " + code + " " + message + " " + details);
    }

    @Override
    public void notImplemented() {
      answer("notImplemented");
    }

    /**
     * Synchronized so text and the counter change together; answers++ alone is not atomic even on
     * a volatile.
     */
    private synchronized void answer(String text) {
      this.text = text;
      answers++;
    }

    @Override
    public String toString() {
      return "reply: " + channel + " " + method + " " + text;
    }
  }

  @Test
  public void run() throws Exception {
    boot();
    // Each non-blank line must be a JSON object with channel and method strings; arguments are
    // optional and are converted by plain. The printed line is Reply.toString.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("app.calls")))) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      System.out.println(call(call.getString("channel"), call.getString("method"), plain(call.opt("arguments"))));
    }
  }

  /** Starts the activity on a device whose Wi-Fi network has validated internet, with VPN consent. */
  public AppLauncher boot() {
    // A null prepare result makes VpnService.prepare report that consent is already given, so no
    // consent screen is needed.
    ShadowVpnService.setPrepareResult(null);
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    // 12, 15 and 16 are the INTERNET, NOT_VPN and VALIDATED capabilities.
    for (int capability : new int[] {12, 15, 16}) shadowOf(wifi).addCapability(capability);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    // Binding to VpnCompanionService then yields the binder of a really created instance of that
    // service.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, VpnCompanionService.class),
        Robolectric.buildService(VpnCompanionService.class).create().get().onBind(null));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return this;
  }

  public Reply call(String channel, String method, Object arguments) throws Exception {
    Reply reply = send(channel, method, arguments);
    // The deadline is in real time; the 2 ms sleep lets executor threads progress between steps.
    // If nothing answers within 60 s, the method name is reported in an AssertionError.
    long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
    while (reply.text == null) {
      if (System.nanoTime() > deadline) throw new AssertionError("no answer to " + method);
      Thread.sleep(2);
      step();
    }
    return reply;
  }

  public Reply send(String channel, String method, Object arguments) {
    Reply reply = new Reply(channel, method);
    CallHandler handler = activity.channels.get(channel);
    // An unknown channel is answered at once, so call returns without waiting.
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(new ChannelCall(method, arguments), reply);
    }
    return reply;
  }

  /** One turn of the host: the looper, socket readiness, started services, permission dialogs. */
  public void step() throws Exception {
    long now = System.nanoTime();
    // Example: if 5 ms passed since the last step, every message due within those 5 ms runs now.
    shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - clock));
    clock = now;
    ShadowHostLinux.dispatchSocketEvents(getMainLooper());
    Intent intent;
    // Drains all started-service intents; ones not aimed at PuVpnService are dropped.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (!PuVpnService.class.getName().equals(intent.getComponent().getClassName())) continue;
      if (vpn == null) {
        vpn = Robolectric.buildService(PuVpnService.class, intent).create();
        // Starts stopSelfId at -1, the value the check below reads as a plain stopSelf().
        ReflectionHelpers.setField(shadowOf(vpn.get()), "stopSelfId", -1);
        // While the service exists, ActivityManager lists it as running.
        listRunning(true);
      }
      // The id is raised before delivery, so startId always equals the newest start; idling
      // afterwards runs whatever onStartCommand posted.
      vpn.withIntent(intent).startCommand(0, ++startId);
      shadowOf(getMainLooper()).idle();
    }
    // stopSelf() stops the service, stopSelf(id) only while id is the newest start.
    ShadowService service = vpn == null ? null : shadowOf(vpn.get());
    if (service != null && service.isStoppedBySelf()) {
      // Example: after starts 1 and 2, stopSelf(1) leaves stopSelfId 1, which is not 2, so the
      // service stays up.
      if (service.getStopSelfId() == -1 || service.getStopSelfId() == startId) {
        vpn.destroy();
        vpn = null;
        listRunning(false);
      } else {
        // Clears the outdated stop so it is not acted on again at the next step.
        ReflectionHelpers.setField(service, "selfStopped", false);
        ReflectionHelpers.setField(service, "stopSelfId", -1);
      }
    }
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null && request != declined) {
      declined = request;
      // Every requested permission is reported as denied.
      int[] results = new int[request.requestedPermissions.length];
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
      // Answered the way the system's dialog is, which also ends the request in flight.
      ReflectionHelpers.callInstanceMethod(shadowOf(activity), "internalCallDispatchActivityResult",
          ClassParameter.from(String.class, "@android:requestPermissions:"),
          ClassParameter.from(int.class, request.requestCode),
          ClassParameter.from(int.class, Activity.RESULT_OK),
          ClassParameter.from(Intent.class, new Intent()
              .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
              .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)));
    }
  }

  /**
   * Replaces ActivityManager's list of running services with PuVpnService under this uid, or with
   * an empty list.
   */
  private void listRunning(boolean running) {
    List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
    if (running) {
      ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
      info.service = new ComponentName(app, PuVpnService.class);
      info.uid = Process.myUid();
      services.add(info);
    }
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
  }

  /** A start call's arguments: every key that MainActivity.startVpn reads. */
  public static Map<String, Object> startArguments(String ruleDirectory) {
    Map<String, Object> args = new LinkedHashMap<>();
    for (String key : new String[] {"sid", "operation", "origin", "mustConnectSecret", "mode", "appId",
        "appVersion", "buildNumber", "platform", "channel", "geoFile", "siteFile", "rejectGeoFile",
        "rejectSiteFile"}) {
      // Each key maps to itself plus "-1", for example "sid" to "sid-1"; the LinkedHashMap keeps
      // this order.
      args.put(key, key + "-1");
    }
    args.put("nodeId", "node-7");
    args.put("mosaics", List.of("m"));
    args.put("mustConnect", List.of("a"));
    args.put("ruleDirectory", ruleDirectory);
    return args;
  }

  /** JSON objects and arrays as the Flutter codec hands them on: Map and List. */
  public static Object plain(Object json) throws Exception {
    // Recurses, so nested objects and arrays become nested maps and lists.
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
      return list;
    }
    // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through as parsed.
    return json == JSONObject.NULL ? null : json;
  }
}
