/*
 * Hosts the VPN controls. onCreate sets up MainProtector and registers handlers under three
 * channel names. startVpn and queryVpnStatus each send an intent to PuVpnService carrying a result
 * receiver, and post a timeout on the main handler. A shared AtomicBoolean is given to the
 * receiver and the timeout task, and the catch block replies only after winning compareAndSet on
 * it. Results parked while permission is asked are answered in onActivityResult or
 * onRequestPermissionsResult, and onDestroy fails any still open and shuts down the TCP prober.
 */
package com.obtetro.gote;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.async.TaskRunnable;
import results.ResultSink;
import app.compat.ContextUtils;
import app.core.BaseActivity;
import app.core.PermissionRequest;
import probe.TcpProber;
import runtime.Checks;
import runtime.TimeoutHolder;
import app.vpn.BackgroundCallHandler;
import app.vpn.ConnectivityNetworkSupplier;
import app.vpn.MethodCallHandler;
import app.vpn.OnceReplyTask;
import app.vpn.StartResultReceiver;
import app.vpn.StatusResultReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public final class MainActivity extends BaseActivity {
    /**
     * Main-looper handler used to post the start and status timeouts; it is also handed to the
     * prober and to both result receivers.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TcpProber prober = new TcpProber(this.mainHandler, new ConnectivityNetworkSupplier(this));
    
    /**
     * Set just before the start intent is sent, so it stays true if sending then throws.
     */
    public boolean startRequested;

    /**
     * Result and arguments of a start that is parked while the VPN permission request 9001 is
     * open.
     */
    public ResultSink pendingResult;
    public Map pendingArgs;
    /**
     * Request waiting on permission request code 9201; its result is answered at most once and
     * then cleared.
     */
    public PermissionRequest permissionRequest;
    /**
     * Read by startVpn and handed to the start receiver as the revision of that attempt.
     */
    public long cachedRevision;
    public String lastStatus;

    /**
     * The dot is required: host "a.example.com" matches domain "example.com" through
     * endsWith(".example.com"), while "badexample.com" does not; an exact match also passes.
     */
    public static final boolean isSameOrSubdomain(String host, String domain) {
        return host.equals(domain) || host.endsWith(".".concat(domain));
    }

    public static void queryVpnStatus(MainActivity mainActivity, ResultSink result, int flags) {
        // Bits 2 and 4 of flags select the reply: the connection result, the cache action, or
        // whether the service is running.
        boolean wantsCacheAction = (flags & 2) == 0;
        boolean wantsConnectionResult = (flags & 4) == 0;
        Handler handler = mainActivity.mainHandler;
        // Reply when the service is not running: flags=0 gives lastStatus, flags=4 gives 3, and
        // flags=6 gives FALSE.
        Object reply = 3;
        if (!mainActivity.isVpnServiceRunning()) {
            if (wantsConnectionResult) {
                reply = mainActivity.lastStatus;
            } else if (!wantsCacheAction) {
                reply = Boolean.FALSE;
            }
            result.success(reply);
            return;
        }

        // Shared with the receiver and the timeout task; the catch block below replies only if its
        // compareAndSet from false to true succeeds.
        AtomicBoolean replied = new AtomicBoolean(false);
        TimeoutHolder timeoutTask = new TimeoutHolder();

        StatusResultReceiver receiver = new StatusResultReceiver(replied, mainActivity, timeoutTask, wantsConnectionResult, result, wantsCacheAction, handler);
        // Assigned after the receiver already holds the holder but before the service is started,
        // so the task is in place by the time a reply can come back.
        timeoutTask.value = new OnceReplyTask(replied, result, wantsConnectionResult, mainActivity, wantsCacheAction);
        try {
            mainActivity.startService(new Intent(mainActivity, PuVpnService.class).setAction("pu.vpn.STATUS").putExtra("pu.vpn.RESULT_RECEIVER", receiver));
            // The status query gets 1.5 seconds before the timeout task runs.
            handler.postDelayed(timeoutTask.value, 1500L);
        } catch (Exception e) {
            // If startService throws, the same not-running reply is sent, unless the receiver or
            // the timeout has already claimed the reply.
            if (replied.compareAndSet(false, true)) {
                if (wantsConnectionResult) {
                    reply = mainActivity.lastStatus;
                } else if (!wantsCacheAction) {
                    reply = Boolean.FALSE;
                }
                result.success(reply);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainProtector.INSTANCE.init(this);
        setMethodCallHandler("pu.vpn/payment", new MethodCallHandler(this, 0));
        setMethodCallHandler("pu.vpn/vpn", new MethodCallHandler(this, 1));
        setMethodCallHandler("pu.vpn/background", new BackgroundCallHandler(this));
    }

    public final boolean isVpnServiceRunning() {
        // Compares each running service the ActivityManager reports against the fully qualified
        // class name of PuVpnService; an empty list gives false.
        Object systemService = getSystemService("activity");
        ActivityManager activityManager = (ActivityManager) systemService;
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices.isEmpty()) {
            return false;
        }
        Iterator<ActivityManager.RunningServiceInfo> it = runningServices.iterator();
        while (true) {
            if (!it.hasNext()) {
                return false;
            }
            ActivityManager.RunningServiceInfo next = it.next();
            if (Checks.areEqual(next.service.getClassName(), PuVpnService.class.getName())) {
                return true;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 is the VPN permission request. The pending fields are cleared before use, so a
        // second result cannot reuse them.
        if (requestCode == 9001) {
            ResultSink result = this.pendingResult;
            Map map = this.pendingArgs;
            this.pendingResult = null;
            this.pendingArgs = null;
            // If permission is granted and both fields are set, the parked start resumes. A
            // refusal, or a grant with missing args, sends an error to the parked result. With no
            // result, nothing is sent.
            if (resultCode == RESULT_OK && map != null && result != null) {
                startVpn(map, result);
            } else if (result != null) {
                result.error("VPN_PERMISSION_DENIED", "VPN permission denied", null);
            }
        }
    }
    @Override
    public final void onDestroy() {
        PermissionRequest request = this.permissionRequest;
        // A permission request still open when the activity dies gets an ACTIVITY_CLOSED error,
        // and its result is cleared so a later callback cannot answer it.
        if (request != null) {
            ResultSink result = (ResultSink) request.result;
            if (result != null) {
                result.error("ACTIVITY_CLOSED", "Activity closed during permission request", null);
            }
            request.result = null;
        }
        this.permissionRequest = null;
        // A start waiting for VPN permission is failed the same way.
        ResultSink pending = this.pendingResult;
        this.pendingResult = null;
        this.pendingArgs = null;
        if (pending != null) {
            pending.error("ACTIVITY_CLOSED", "Activity closed during permission request", null);
        }
        TcpProber prober = this.prober;
        // Marks the prober closed and interrupts its executor before draining the pending
        // timeouts.
        prober.closed = true;
        prober.executor.shutdownNow();
        // Copied into an array first, so the loop never walks the live map while each pending
        // timeout runs.
        Runnable[] runnableArr = prober.pendingTimeouts.values().toArray(new Runnable[0]);
        for (Runnable runnable : runnableArr) {
            runnable.run();
        }
        // super.onDestroy runs last, after all pending replies have been settled.
        super.onDestroy();
    }
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest request = this.permissionRequest;
        // Replies with the request's current state whatever grantResults holds, then clears the
        // result; permissionRequest itself is kept.
        if (request != null && requestCode == 9201) {
            ResultSink result = (ResultSink) request.result;
            if (result != null) {
                result.success(request.currentState());
            }
            request.result = null;
        }
    }

    public final void startVpn(Map map, ResultSink result) {
        // Snapshot of cachedRevision taken before the intent is built and passed to the start
        // receiver.
        long revision = this.cachedRevision;
        AtomicBoolean replied = new AtomicBoolean(false);
        TimeoutHolder timeoutTask = new TimeoutHolder();
        Handler handler = this.mainHandler;

        StartResultReceiver receiver = new StartResultReceiver(replied, this, timeoutTask, revision, result, handler);
        // Timeout task for the start, posted with a 30-second delay once the service has been
        // started.
        timeoutTask.value = new TaskRunnable(replied, 4, result);
        Intent extras = new Intent(this, PuVpnService.class).setAction("pu.vpn.START");
        try {
            // Each key wrapped in requireNonNull is mandatory. A missing key, or a value of the
            // wrong type, throws and becomes a VPN_START_FAILED reply below.
            extras.putExtra("nodeId", (String) Objects.requireNonNull(map.get("nodeId")));
            extras.putExtra("sid", (String) Objects.requireNonNull(map.get("sid")));
            extras.putExtra("operation", (String) Objects.requireNonNull(map.get("operation")));
            Object revisionArg = map.get("cachedRevision");
            // A missing or non-numeric cachedRevision becomes 0; for example, an Integer 7 is sent
            // as 7L.
            extras.putExtra("cachedRevision", revisionArg instanceof Number ? ((Number) revisionArg).longValue() : 0L);
            extras.putExtra("runtimeTransfer", nativeExportRuntime());
            extras.putExtra("origin", (String) Objects.requireNonNull(map.get("origin")));

            List list = (List) Objects.requireNonNull(map.get("mosaics"));
            // Copied because putStringArrayListExtra takes an ArrayList, whatever List type the
            // caller passed.
            ArrayList arrayList = new ArrayList(list);

            extras.putStringArrayListExtra("mosaics", arrayList);
            // The mustConnect list is sent as one JSON array string; for example, a list of the
            // strings a and b becomes ["a","b"].
            extras.putExtra("mustConnectJson", new JSONArray((List) Objects.requireNonNull(map.get("mustConnect"))).toString());
            extras.putExtra("mustConnectSecret", (String) Objects.requireNonNull(map.get("mustConnectSecret")));
            extras.putExtra("mode", (String) Objects.requireNonNull(map.get("mode")));
            Object fakeDnsArg = map.get("fakeDnsEnabled");
            // A missing or non-Boolean value leaves fake DNS on.
            extras.putExtra("fakeDnsEnabled", fakeDnsArg instanceof Boolean ? ((Boolean) fakeDnsArg).booleanValue() : true);
            extras.putExtra("appId", (String) Objects.requireNonNull(map.get("appId")));
            extras.putExtra("appVersion", (String) Objects.requireNonNull(map.get("appVersion")));
            extras.putExtra("buildNumber", (String) Objects.requireNonNull(map.get("buildNumber")));
            extras.putExtra("platform", (String) Objects.requireNonNull(map.get("platform")));
            extras.putExtra("channel", (String) Objects.requireNonNull(map.get("channel")));
            extras.putExtra("ruleDirectory", (String) Objects.requireNonNull(map.get("ruleDirectory")));
            extras.putExtra("geoFile", (String) Objects.requireNonNull(map.get("geoFile")));
            extras.putExtra("siteFile", (String) Objects.requireNonNull(map.get("siteFile")));
            extras.putExtra("rejectGeoFile", (String) Objects.requireNonNull(map.get("rejectGeoFile")));
            extras.putExtra("rejectSiteFile", (String) Objects.requireNonNull(map.get("rejectSiteFile")));
            extras.putExtra("pu.vpn.RESULT_RECEIVER", receiver);
            // The keep-alive flag comes from the private preferences file and is off unless
            // enhanced_keep_alive was saved as true.
            extras.putExtra("pu.vpn.BACKGROUND_ENABLED", getSharedPreferences("goute_background", MODE_PRIVATE).getBoolean("enhanced_keep_alive", false));
            this.startRequested = true;
            // From API 26 the service is started as a foreground service; earlier versions use
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextUtils.startForegroundService(this, extras);
            } else {
                startService(extras);
            }
            handler.postDelayed(timeoutTask.value, 30000L);
        } catch (Exception e) {
            if (replied.compareAndSet(false, true)) {
                // Uses the exception message when there is one, or else a fixed text; skipped if a
                // reply has already been claimed.
                result.error("VPN_START_FAILED", e.getMessage() == null ? "Could not start VPN service" : e.getMessage(), null);
            }
        }
    }
    /**
     * Native export whose string is sent to the service as the runtimeTransfer extra.
     */
    private final native String nativeExportRuntime();
}
