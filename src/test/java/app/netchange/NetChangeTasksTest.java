/*
 * Robolectric tests that run the app's task, callback and receiver classes against real or stubbed
 * targets and check their effects, mostly through the calls recorded in N.calls. Each test starts
 * from an empty record. The tests cover network and proxy change delivery, billing error replies,
 * Cronet read delivery and context init timing. A last test covers handle cleanup, font and value
 * delivery, a task queue drained across threads, API client connection, text init listeners and
 * native cleanup.
 */
package app.netchange;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.*;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import api.ConnectionStatus;
import app.core.SharedState;
import app.metrics.Metric;
import app.metrics.Metrics;
import app.vpn.ResultDispatcher;
import bridge.ResponseListener;
import callbacks.InitTimer;
import client.*;
import com.google.android.gms.common.internal.a_2;
import internal.J.N;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugins.urllauncher.WebViewActivity;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.FutureTask;
import org.chromium.base.JavaHandlerThread;
import org.chromium.net.NetworkChangeNotifier;
import org.chromium.net.ProxyChangeListener;
import org.chromium.net.impl.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import services.*;

@RunWith(RobolectricTestRunner.class)
public class NetChangeTasksTest {
  /**
   * The Robolectric application, used as the context for system services, receivers and views.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void clearNativeCalls() {
    // N.calls keeps native calls across tests, so it is emptied before each one.
    N.calls.clear();
  }

  @Test
  public void networkChangeReachesObserversThroughNative() {
    NetworkChangeNotifier notifier = new NetworkChangeNotifier();
    // 7 is the observer value that every native call expected below starts with.
    notifier.observers.add(7L);
    GatedRunnable watcher = new GatedRunnable(app, notifier);
    ContextHolder holder = new ContextHolder(watcher);
    // With the default network inactive, the watcher finds no active network, which it reports as
    // type 6.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    NetworkChangeCallback callback = new NetworkChangeCallback(watcher);
    callback.onLost(null); // disabled: dropped
    // Events reach the notifier only after enabled is set; the watcher's ready flag is never set
    // here.
    watcher.enabled = true;
    callback.onAvailable(null); // no network: type 6
    callback.onLinkPropertiesChanged(null, null); // unchanged: not told again
    // Later type changes report this default net id 3, while the first one above still carries -1.
    notifier.defaultNetId = 3;
    new NetworkChangeNotifyTask(holder, 100L, 5, false).run();
    // With the flag true, the task also changes the type to 4 and makes one more native call with
    // [200], as the expected list shows.
    new NetworkChangeNotifyTask(holder, 200L, 4, true).run();
    new NetworkListenersNotifyTask(holder, 300L, 9).run();
    new CleanupTask(holder, 11L, 0).run();
    Network network = ShadowNetwork.newInstance(1);
    new DispatchTask(network, holder, 0, false).run();
    // This reports type 2 with net id 3, the last entry expected.
    new CallbackTask(holder, 2, 0).run();
    assertEquals(
        List.of(
            "connectionTypeChanged(7, 6, -1)",
            "MBT1i5cd(7, 100, 5)",
            "MBT1i5cd(7, 200, 4)",
            "connectionTypeChanged(7, 4, 3)",
            "MpF$179U(7, [200])",
            "MBT1i5cd(7, 300, 9)",
            "MiJIMrTb(7, 11)",
            "MDpuHJTB(7, " + network.getNetworkHandle() + ")",
            "connectionTypeChanged(7, 2, 3)"),
        N.calls);
  }

  @Test
  public void proxyChangeForwardsTheNewConfig() throws Exception {
    // Sets the static application context before any receiver runs.
    context.AppHolder.context = app;
    ProxyChangeListener listener = new ProxyChangeListener(Looper.getMainLooper());
    ProxyChangeReceiver receiver = new ProxyChangeReceiver(listener);
    // Carries a PAC proxy on port 81; which fields reach the listener depends on the default proxy
    // set on the connectivity manager.
    Intent withPort =
        new Intent(Proxy.PROXY_CHANGE_ACTION)
            .putExtra(Proxy.EXTRA_PROXY_INFO, ProxyInfo.buildPacProxy(Uri.parse("http://i"), 81));
    receiver.onReceive(app, withPort); // no default proxy
    ProxyInfo direct = ProxyInfo.buildDirectProxy("px", 3128, List.of("*.lan"));
    shadowOf(app.getSystemService(ConnectivityManager.class)).setProxyForNetwork(null, direct);
    // A direct default proxy is forwarded as is, with an empty PAC URL.
    receiver.onReceive(app, withPort);
    ProxyInfo pac = ProxyInfo.buildPacProxy(Uri.parse("http://cm"));
    shadowOf(app.getSystemService(ConnectivityManager.class)).setProxyForNetwork(null, pac);
    // With a PAC default, the forwarded config is localhost with the intent's port 81 and the
    // default's PAC URL.
    receiver.onReceive(app, withPort);
    receiver.onReceive(app, new Intent(Proxy.PROXY_CHANGE_ACTION)); // intent without a proxy
    // A different action adds nothing, as the final size of 4 shows.
    receiver.onReceive(app, new Intent("other"));
    List<ProxyConfig> got = listener.configs;
    assertSame(ProxyConfig.NONE, got.get(0));
    assertEquals("ProxyConfig{host=px, port=3128, bypassList=[*.lan], pacUrl=}", "" + got.get(1));
    assertEquals(
        "ProxyConfig{host=localhost, port=81, bypassList=[], pacUrl=http://cm}", "" + got.get(2));
    assertNull(got.get(3));
    assertEquals(4, got.size());

    SharedState registry = Metrics.registry;
    registry.entries.clear();
    // Kind 1 also records a metric sample each time it receives.
    ProxyChangeReceiver metered = new ProxyChangeReceiver(1, listener);
    Thread other = new Thread(() -> metered.onReceive(app, withPort));
    other.start();
    other.join();
    assertEquals(4, got.size()); // posted to the listener's looper
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("localhost", got.get(4).host);
    metered.onReceive(app, new Intent("other"));
    // Both onReceive calls of the metered receiver, the proxy change and the other action,
    // recorded sample 0.
    Metric metric = (Metric) registry.entries.get("Net.ProxyChangeListener.ReflectedCall");
    assertEquals(2, metric.count(0));
    registry.entries.clear();
    // With 256 metrics already registered, the next one the receiver needs is not kept and the
    // overflow count rises by one.
    for (int i = 0; i < 256; i++) registry.entries.put("m" + i, new Metric(1, "m" + i));
    int overflow = registry.overflowCount.get();
    metered.onReceive(app, new Intent("other"));
    assertEquals(overflow + 1, registry.overflowCount.get());
    assertEquals(256, registry.entries.size());

    WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).create().get();
    // Kind 2 finishes the activity only for the close action, not for a proxy change.
    new ProxyChangeReceiver(2, activity).onReceive(app, withPort);
    assertFalse(activity.isFinishing());
    new ProxyChangeReceiver(2, activity).onReceive(app, new Intent("close action"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void billingAnswersWithTheErrorResult() {
    adapters.Slot purchases = new adapters.Slot(null);
    BillingConnection billing = new BillingConnection(new BroadcastManager(purchases));
    futures.Completer completer = new futures.Completer();
    ResponseListener listener = new ResponseListener(completer);
    // These kinds and the request options below produce the listener answers and billing log
    // entries checked further down.
    for (int kind : new int[] {1, 3, 4, 5, 9, 10}) {
      new DispatchTask(billing, listener, kind, false).run();
    }
    new DispatchTask(billing, listener, new RequestOptions()).run();
    List<String> items = new ArrayList<>();
    callbacks.ItemsListener itemsListener = (r, i) -> items.add(r.code + "/" + i.state + i.items);
    new DispatchTask(billing, itemsListener, 8, false).run();
    ResponseResult error = BillingResults.ERROR_RESULT;
    // Kind 2 sends the error to the purchases slot of the broadcast manager.
    new DispatchTask(billing, error, 2, false).run();
    // A manager without a slot only logs under the BillingClient tag.
    new DispatchTask(new BillingConnection(new BroadcastManager(null)), error, 2, false).run();

    assertEquals(
        List.of("onResponse: " + error, "onCompleted: " + error, "onResponse: " + error,
            "onItemsResponse: " + error + " []", "onItemsResponse: " + error + " []",
            "onCompleted: " + error),
        listener.answers);
    assertEquals(
        List.of("24/3: " + error, "24/13: " + error, "24/2: " + error, "24/8: " + error,
            "24/9: " + error, "24/11: " + error, "24/4: " + error, "24/7: " + error),
        billing.log);
    // The completer behind the listener ends up holding the single error result.
    assertEquals(List.of(error), completer.get());
    // The items listener gets code 6 and state 3 with no items.
    assertEquals(List.of("6/3[]"), items);
    assertEquals(List.of(error), purchases.results);
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingClient");
    assertEquals("No valid listener is set in BroadcastManager", logs.get(logs.size() - 1).msg);

    boolean[] fallback = new boolean[1];
    FutureTask<Void> running = new FutureTask<>(() -> {}, null);
    // Kind 6 cancels a future that has not run and then runs the fallback; a finished future is
    // left alone and the fallback does not run.
    new DispatchTask(running, (Runnable) () -> fallback[0] = true, 6, false).run();
    assertTrue(running.isCancelled() && fallback[0]);
    fallback[0] = false;
    FutureTask<Void> finished = new FutureTask<>(() -> {}, null);
    finished.run();
    new DispatchTask(finished, (Runnable) () -> fallback[0] = true, 6, false).run();
    assertFalse(finished.isCancelled() || fallback[0]);
  }

  @Test
  public void cronetDeliversReadsAndInitsContext() {
    ByteBuffer good = ByteBuffer.allocate(1), bad = ByteBuffer.allocate(2);
    List<ByteBuffer> read = new ArrayList<>();
    RuntimeException boom = new RuntimeException("boom");
    // The read callback records each buffer and throws for the bad one.
    CronetUrlRequest request = new CronetUrlRequest((r, info, buffer) -> {
      read.add(buffer);
      if (buffer == bad) throw boom;
    }, "info");
    for (ByteBuffer buffer : new ByteBuffer[] {good, bad, good}) {
      DispatchTask task = new DispatchTask(request);
      task.first = buffer;
      // Running the task takes its buffer and clears first, as checked right after.
      task.run();
      assertNull(task.first);
    }
    assertEquals(List.of(good, bad), read); // done after the failure: nothing more delivered
    // The exception thrown by the callback is kept as the request's failure.
    assertSame(boom, request.failure);
    assertTrue(request.waitingOnRead);

    CronetUrlRequestContext context = new CronetUrlRequestContext(42L);
    List<InitTimer.Record> reports = new ArrayList<>();
    // Its start is 250 ms back and the clock does not move during the test, so dispatch measures
    // exactly 250.
    InitTimer timer = new InitTimer(SystemClock.uptimeMillis() - 250, reports::add);
    timer.record.otherDurationMs = 5;
    new DispatchTask(timer, context, 12, false).run();
    InitTimer unmeasured = new InitTimer(SystemClock.uptimeMillis(), reports::add);
    // A timer started now measures 0 and, as the report list shows, is not reported.
    new DispatchTask(unmeasured, context, 12, false).run();
    assertEquals(List.of(timer.record), reports);
    assertEquals(250, timer.record.initDurationMs);
    assertEquals(0, unmeasured.record.initDurationMs);
    // Both kind 12 dispatches make the same native call with 42 and the context.
    assertEquals(Collections.nCopies(2, "M6Dz0nZ5(42, " + context + ")"), N.calls);

    Object status = new VersionSafeCallbacks.UrlRequestStatusListener();
    assertThrows(IllegalArgumentException.class, () -> new CallbackTask(status, 5, 1).run());
    assertThrows(NullPointerException.class, () -> new CallbackTask(status, 0, 1).run());
  }

  @Test
  public void theOtherTasksReachTheirEffects() throws Exception {
    handles.Key key = new handles.Key();
    Map<Object, Object> table = new HashMap<>(Map.of(key, "v"));
    handles.Registration registration =
        new handles.Registration(new Object(), new util.Pair(key, new util.Pair("owner", table)));
    // Kind 13 removes the registration's key from the table inside the nested pair.
    new DispatchTask(null, registration, 13, false).run();
    assertTrue(table.isEmpty());
    List<Object> got = new ArrayList<>();
    adapters.Slot fontSlot = new adapters.Slot((font.FontCallback) got::add);
    // Kind 14 hands the typeface to the callback in the slot, and kind 15 hands the value to the
    // consumer.
    new DispatchTask(fontSlot, Typeface.DEFAULT, 14, false).run();
    new DispatchTask((ValueConsumer) got::add, "value", 15, false).run();
    assertEquals(List.of(Typeface.DEFAULT, "value"), got);

    concurrent.TaskQueue queue =
        new concurrent.TaskQueue(new concurrent.TaskQueue.Dispatcher(Looper.getMainLooper()));
    int[] ran = new int[1];
    IllegalStateException thrown = new IllegalStateException();
    // The fourth task throws; the rest of the queue still runs.
    for (int i = 1; i < 20; i++) queue.add(() -> { if (++ran[0] == 4) throw thrown; });
    // The worker runs the polled task and goes on draining past the throwing one, 16 tasks in all.
    Thread worker = new Thread(new DispatchTask(queue.poll(), queue, 16, false));
    worker.start();
    worker.join();
    assertEquals(16, ran[0]);
    shadowOf(Looper.getMainLooper()).idle(); // the rest, handed back to the dispatcher
    assertEquals(19, ran[0]);
    // The thrown exception is handed to the error reporter and does not stop the run.
    assertTrue(dispatch.ErrorReporter.reported.contains(thrown));

    ApiManager manager = new ApiManager();
    ApiKey apiKey = new ApiKey("api");
    ClientConnection connection = new ClientConnection();
    manager.connections.put(apiKey, connection);
    a_2 client = new a_2(false, Set.of("scope"));
    ConnectionState state = new ConnectionState(client, manager, apiKey, null, null);
    // Status 0 marks the state connected and leaves the client's service scopes empty.
    new DispatchTask(new ConnectionStatus(0), state, 17, false).run();
    assertTrue(state.connected);
    assertEquals(Set.of(), client.serviceScopes);
    a_2 denied = new a_2(false, Set.of()) {
      @Override
      public void f(auth.Accessor accessor, Set<?> scopes) {
        throw new SecurityException();
      }
    };
    ConnectionState deniedState = new ConnectionState(denied, manager, apiKey, null, null);
    // A client that throws SecurityException fails the connection with code 10 and sets the
    // disconnect reason checked below.
    new DispatchTask(new ConnectionStatus(0), deniedState, 17, false).run();
    assertEquals(10, connection.failure.code);
    assertEquals("Failed to get service from broker.", denied.disconnectReason);
    ConnectionStatus failed = new ConnectionStatus(4);
    // A failing status is stored as the connection's failure object itself.
    new DispatchTask(failed, state, 17, false).run();
    assertSame(failed, connection.failure);
    // Kind 9 sets the suspended cause from the value 3.
    new CallbackTask(connection, 3, 9).run();
    assertEquals(3, connection.suspendedCause);

    int[] updates = new int[1];
    List<textinit.InitListener> listeners = new ArrayList<>();
    List<EditText> edits = List.of(new EditText(app), new EditText(app)); // held: refs are weak
    for (EditText editText : edits) {
      editText.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) { updates[0]++; }
      });
      listeners.add(new textinit.InitListener(editText));
    }
    CallbackTask update = new CallbackTask(listeners, 1, null);
    CallbackTask touch = new CallbackTask(listeners, 0, null);
    listeners.add(null); // after construction: not seen
    update.run();
    touch.run();
    // The two tasks together cause two text changes over the two fields.
    assertEquals(2, updates[0]);

    FlutterJNI jni = new FlutterJNI();
    // Before attachToNative, the cleanup of texture 8 is dropped; after it, texture 9 is
    // unregistered.
    new CleanupTask(8L, jni).run();
    jni.attachToNative();
    new CleanupTask(9L, jni).run();
    assertEquals(List.of(9L), jni.unregisteredTextures);
    JavaHandlerThread thread = new JavaHandlerThread("native");
    // Kind 2 quits the handler thread, which the join then shows is no longer alive.
    new CleanupTask(thread, 77L, 2).run();
    thread.thread.join(5000);
    assertFalse(thread.thread.isAlive());
    new ResultDispatcher(5L, new ArrayList<>(List.of(1, 2))).run();
    // Only these two native calls happen in this test; the earlier tasks add none.
    assertEquals(List.of("MYwg$x8E(77)", "Ml5G_GLY(5, [1, 2])"), N.calls);
  }
}
