/*
 * Runs the device VPN through a native runtime, driven by intent actions sent to onStartCommand.
 * START checks the required extras, builds a tun interface if none is held, gets a start handle
 * from nativeBeginStart and hands the rest of the start to a background thread, keeping the
 * caller's ResultReceiver as pendingReceiver. STATUS and BACKGROUND_POLICY report or update state.
 * STOP, onDestroy and onNativeStartFailed stop the runtime and close any tun it never took over.
 * The volatile fields are shared by the main thread, the start thread and posted tasks, and
 * generation is bumped on every start, stop and destroy. Replies use result code 0 for success and
 * 1 for errors.
 */
package com.obtetro.gote;

import compat.IntentParcelCompat;
import format.StringFormat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import com.leaf.mobile.MebeHttpTransport;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;

import app.vpn.CompanionConnection;
import vpn.MeteredDisconnectTask;
import app.vpn.NativeStartTask;
import app.vpn.ServiceActionTask;
import app.vpn.VpnBindingStep;
import app.vpn.OnceGuard;
import app.vpn.VpnNetworks;

import common.VpnController;

import collections.EmptyLists;

public final class PuVpnService extends VpnService {

    public final native int nativeStop();

    public final native String nativeLastError();

    /**
     * Its value is reported to STATUS callers under the key "cacheAction".
     */
    private final native int nativeCacheAction();

    public final native int nativeStatus();

    public final native String nativeConnectionResult();

    public final native int nativeStartV3(
            String nodeId,
            int tunFd,
            String sid,
            String runtimeTransfer,
            String mode,
            String ruleDirectory,
            String geoFile,
            String siteFile,
            String rejectGeoFile,
            String rejectSiteFile,
            boolean fakeDnsEnabled,
            long startHandle
    );

    /**
     * The returned handle is stored in startHandle and passed to the start thread.
     */
    public final native long nativeBeginStart(String operationJson, long cachedRevision);

    public final native void nativeRegisterProtect();

    /**
     * Posts tasks to the main thread, so status updates, revocation and metered disconnects run
     * there whatever thread asks for them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CompanionConnection helper = new CompanionConnection(this);
    /**
     * getCore casts this controller's value to OnceGuard, and STOP and onDestroy release it.
     */
    public final VpnController controller = new VpnController(new VpnBindingStep(this, 0));
    /**
     * The receiver of a start still in flight: set just before the start thread runs, and cleared
     * by STOP, onDestroy and onNativeStartFailed, each of which first sends it an error.
     */
    public volatile ResultReceiver pendingReceiver;
    /**
     * A raw detached descriptor, or -1 when none is held; a held descriptor is reused by the next
     * start instead of building a new interface.
     */
    public volatile int tunFd = -1;
    /**
     * True from the hand-off to the start thread until a stop, destroy or native failure; while
     * set, another START is refused.
     */
    public volatile boolean running;
    /**
     * The start thread and metered-disconnect tasks are given the value current when they were
     * created.
     */
    public volatile long generation;
    public volatile long startHandle;
    public volatile boolean destroyed;
    /**
     * Set from the START and BACKGROUND_POLICY extras, defaulting to false.
     */
    public boolean backgroundEnabled;

    public final OnceGuard getCore() {
        return (OnceGuard) controller.getValue();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The library must load before any native method is called, including
        // nativeRegisterProtect just below.
        System.loadLibrary("pu");
        registerNotificationChannels();
        nativeRegisterProtect();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system can deliver a null intent; with no action
        // nothing is started.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        switch (intent.getAction()) {
            case "pu.vpn.START" -> {
                var receiver = getResultReceiver(intent);
                try {
                    // A RuntimeException from handleStart is sent as VPN_SERVICE_FAILED with its
                    // message kept as detail, since defaults 16 leaves bit 8 clear.
                    return handleStart(intent, startId, receiver);
                } catch (RuntimeException exception) {
                    sendError(
                            this,
                            receiver,
                            "VPN_SERVICE_FAILED",
                            "Android VPN service failed during startup",
                            exception.getMessage(),
                            16
                    );
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
            }
            case "pu.vpn.STATUS" -> {
                var receiver = getResultReceiver(intent);
                if (receiver != null) {
                    var result = new Bundle();
                    // Running means the native status is 2 and a tun descriptor is held; either
                    // alone reports false.
                    result.putBoolean("pu.vpn.RUNNING", nativeStatus() == 2 && tunFd >= 0);
                    result.putInt(
                            "cacheAction",
                            nativeCacheAction()
                    );
                    result.putString(
                            "connectionResult",
                            nativeConnectionResult()
                    );
                    receiver.send(0, result);
                }
                // The service keeps itself alive only while a start is in flight or the runtime
                // reports status 2.
                if (!running && nativeStatus() != 2) {
                    stopSelf(startId);
                }
            }
            case "pu.vpn.BACKGROUND_POLICY" -> {
                backgroundEnabled = intent.getBooleanExtra("pu.vpn.BACKGROUND_ENABLED", false);
                postStatusUpdate();
                if (!running && nativeStatus() != 2) {
                    stopSelf(startId);
                }
            }
            case "pu.vpn.STOP" -> {
                var receiver = getResultReceiver(intent);
                generation++;
                // A start still in flight has not handed the tun to the runtime, which closes only
                // the tun of a started tunnel, so the service closes it after a successful stop.
                var unownedFd = running && nativeStatus() != 2 ? tunFd : -1;
                running = false;
                var rc = nativeStop();
                running = false;
                // A start still waiting for its result is told it was cancelled; defaults 24 sets
                // bit 8, so no detail is sent.
                var pendingStop = pendingReceiver;
                if (pendingStop != null) {
                    sendError(
                            this,
                            pendingStop,
                            "VPN_START_CANCELLED",
                            "VPN startup was cancelled",
                            null,
                            24
                    );
                }
                pendingReceiver = null;
                // On a failed stop the method returns early, so tunFd, the foreground notification
                // and the service are left as they were, and the caller gets the code and the last
                // native error when it is not blank.
                if (rc != 0) {
                    var message = StringFormat.concat(rc, "PU runtime failed to stop (code ", ")");
                    var lastError = nativeLastError();
                    sendError(
                            this,
                            receiver,
                            "VPN_STOP_FAILED",
                            message,
                            StringUtils.isBlank(lastError) ? null : lastError,
                            16
                    );
                    return START_NOT_STICKY;
                }
                // Only the descriptor captured before the stop is closed; when the runtime owned
                // the tun, unownedFd is -1 and closeDetached skips it.
                tunFd = -1;
                closeDetached(unownedFd);
                getCore().release();
                sendStatusResult(receiver);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread: it refuses or short-circuits repeat starts, validates extras,
     * establishes the tun if needed, then launches the native start on its own thread. Each early
     * exit has already answered the receiver; requireExtra also stops the service, and the
     * already-running reply keeps START_STICKY.
     */
    public final int handleStart(Intent intent, int startId, ResultReceiver receiver) {
        nativeRegisterProtect();
        backgroundEnabled = intent.getBooleanExtra("pu.vpn.BACKGROUND_ENABLED", false);
        if (running) {
            sendError(this, receiver, "VPN_START_IN_PROGRESS", "VPN startup is already in progress", null, 24);
            return START_NOT_STICKY;
        }
        // Already connected: the caller gets the current connection result and nothing is rebuilt.
        if (nativeStatus() == 2 && tunFd >= 0) {
            postStatusUpdate();
            sendStatusResult(receiver);
            return START_STICKY;
        }
        // Foreground starts before validation, so every failing path after this point also calls
        // stopForeground with REMOVE.
        startForeground(9101, VpnNetworks.buildNotification(this));
        var nodeId = requireExtra(intent, "nodeId", receiver, startId);
        if (nodeId == null) return START_NOT_STICKY;
        var sid = requireExtra(intent, "sid", receiver, startId);
        if (sid == null) return START_NOT_STICKY;
        // origin, mustConnectJson and mustConnectSecret are only checked for presence here; the
        // start task gets them only through the intent it is passed.
        if (requireExtra(intent, "origin", receiver, startId) == null) return START_NOT_STICKY;
        if (requireExtra(intent, "mustConnectJson", receiver, startId) == null) return START_NOT_STICKY;
        if (requireExtra(intent, "mustConnectSecret", receiver, startId) == null) return START_NOT_STICKY;
        var mode = requireExtra(intent, "mode", receiver, startId);
        if (mode == null) return START_NOT_STICKY;
        // Fake DNS is on unless the caller sends false.
        var fakeDnsEnabled = intent.getBooleanExtra("fakeDnsEnabled", true);
        var ruleDirectory = requireExtra(intent, "ruleDirectory", receiver, startId);
        if (ruleDirectory == null) return START_NOT_STICKY;
        var geoFile = requireExtra(intent, "geoFile", receiver, startId);
        if (geoFile == null) return START_NOT_STICKY;
        var siteFile = requireExtra(intent, "siteFile", receiver, startId);
        if (siteFile == null) return START_NOT_STICKY;
        var rejectGeoFile = requireExtra(intent, "rejectGeoFile", receiver, startId);
        if (rejectGeoFile == null) return START_NOT_STICKY;
        var rejectSiteFile = requireExtra(intent, "rejectSiteFile", receiver, startId);
        if (rejectSiteFile == null) return START_NOT_STICKY;
        Collection<?> mosaics = intent.getStringArrayListExtra("mosaics");
        // The serialized list is not kept here.
        new JSONArray(mosaics == null ? EmptyLists.EMPTY : mosaics).toString();
        // Monitoring is tried with the first flag true, then false; if both throw, the start goes
        // on without it.
        try {
            VpnNetworks.startMonitoring(this, true, false);
        } catch (RuntimeException ignored) {
            try {
                VpnNetworks.startMonitoring(this, false, false);
            } catch (RuntimeException ignoredAgain) {
            }
        }
        // A descriptor held from an earlier start is reused, so the builder runs only when none is
        // held.
        if (tunFd < 0) {
            Builder builder;
            try {
                // Excluding this package keeps its own traffic out of the tunnel; single-host IPv4
                // and IPv6 addresses with default routes for both families send all other traffic
                // into the tun, with an MTU of 1400.
                builder = new Builder()
                    .setSession("Goute")
                    .addDisallowedApplication(getPackageName())
                    .setMtu(1400)
                    .addAddress("10.0.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .addAddress("fd00::2", 128)
                    .addRoute("::", 0);
            } catch (PackageManager.NameNotFoundException exception) {
                throw rethrowUnchecked(exception);
            }
            // Without fake DNS no DNS server is set on the interface.
            if (fakeDnsEnabled) {
                builder.addDnsServer("10.0.0.1");
            }
            var establishedTun = builder.establish();
            // Builder.establish returns null when the app is not prepared for VPN or its
            // permission was revoked.
            if (establishedTun == null) {
                sendError(
                        this,
                        receiver,
                        "VPN_ESTABLISH_FAILED",
                        "Android did not create the VPN interface",
                        null,
                        16
                );
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // detachFd leaves the raw int unowned by any object, so it must later be closed
            // through closeDetached.
            tunFd = establishedTun.detachFd();
        }
        var operationName = intent.getStringExtra("operation");
        String operation;
        try {
            // With no operation extra this yields
            // {"operation":"android-system","sid":…,"node_id":…}.
            operation = new JSONObject()
                    .put("operation", operationName == null ? "android-system" : operationName)
                    .put("sid", sid)
                    .put("node_id", nodeId)
                    .toString();
        } catch (JSONException exception) {
            throw rethrowUnchecked(exception);
        }
        var cachedRevision = intent.getLongExtra("cachedRevision", 0L);
        var handle = startHandle = nativeBeginStart(operation, cachedRevision);
        generation++;
        // Snapshots taken here are what the start thread sees, even if the fields change while it
        // runs.
        final var startGeneration = generation;
        final var descriptor = tunFd;
        // running and pendingReceiver are set before the thread starts, so a STOP or destroy
        // arriving meanwhile finds the start and answers its receiver.
        running = true;
        pendingReceiver = receiver;
        postStatusUpdate();
        var startThread = new Thread(new NativeStartTask(
                this,
                startGeneration,
                nodeId,
                descriptor,
                sid,
                intent,
                mode,
                ruleDirectory,
                geoFile,
                siteFile,
                rejectGeoFile,
                rejectSiteFile,
                fakeDnsEnabled,
                handle,
                startId
        ));
        startThread.setName("pu-vpn-start");
        startThread.start();
        return START_STICKY;
    }

    /**
     * From Android 13 the compat helper reads the receiver extra; older versions read the
     * "pu.vpn.RESULT_RECEIVER" extra with the deprecated untyped call.
     */
    public static ResultReceiver getResultReceiver(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return (ResultReceiver) IntentParcelCompat.getResultReceiverExtra(intent);
        }
        @SuppressWarnings("deprecation")
        var receiver = (ResultReceiver) intent.getParcelableExtra("pu.vpn.RESULT_RECEIVER");
        return receiver;
    }

    public final void postStatusUpdate() {
        handler.post(new ServiceActionTask(this, 1));
    }

    public final void onMeteredDisconnect(long expectedGeneration) {
        handler.post(new MeteredDisconnectTask(this, expectedGeneration, 1));
    }

    /**
     * The connection result is read before nativeStop, so the error carries the state from the
     * failed start; the tun is then closed, since the runtime did not take it over.
     */
    public final void onNativeStartFailed(int startId, String message, String detail) {
        running = false;
        var startReceiver = pendingReceiver;
        pendingReceiver = null;
        var statusPayload = nativeConnectionResult();
        nativeStop();
        var fd = tunFd;
        tunFd = -1;
        closeDetached(fd);
        postStatusUpdate();
        sendErrorResult(startReceiver, "VPN_NATIVE_START_FAILED", message, detail, statusPayload);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Not stopSelf(startId): a STATUS or BACKGROUND_POLICY received during the start has a
        // newer start id and left the service running for this start.
        stopSelf();
    }

    /**
     * adoptFd takes ownership of the detached descriptor, so close releases it. A negative fd is
     * skipped and close errors are ignored.
     */
    private static void closeDetached(int fd) {
        if (fd < 0) return;
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        // generation and destroyed are set first, so tasks created earlier can see the service
        // going away before the runtime is stopped.
        generation++;
        destroyed = true;
        getCore().release();
        var pendingDestroy = pendingReceiver;
        if (pendingDestroy != null) {
            sendError(
                    this,
                    pendingDestroy,
                    "VPN_SERVICE_STOPPED",
                    "VPN service stopped before startup completed",
                    null,
                    24
            );
        }
        pendingReceiver = null;
        // As in STOP, the tun of a start still in flight is closed here.
        var unownedFd = running && nativeStatus() != 2 ? tunFd : -1;
        running = false;
        nativeStop();
        tunFd = -1;
        closeDetached(unownedFd);
        // The shared monitoring fields are cleared under the lock before the callback is
        // unregistered; errors from unregistering are ignored so the transport is still closed.
        synchronized (VpnNetworks.lock) {
            var manager = VpnNetworks.connectivityManager;
            var callback = VpnNetworks.networkCallback;
            VpnNetworks.connectivityManager = null;
            VpnNetworks.networkCallback = null;
            if (manager != null && callback != null) {
                try {
                    manager.unregisterNetworkCallback(callback);
                } catch (RuntimeException ignored) {
                }
            }
            MebeHttpTransport transport = VpnNetworks.transport;
            if (transport != null) {
                transport.close();
            }
            VpnNetworks.transport = null;
        }
        super.onDestroy();
    }

    /**
     * Notification channels exist only from Android 8.0, so older versions skip this step.
     */
    private void registerNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = NotificationChannels.create();
        NotificationChannels.hideBadge(channel);
        NotificationChannels.mute(channel);
        NotificationChannels.disableVibration(channel);
        NotificationChannels.disableLights(channel);
        NotificationChannels.hideOnLockScreen(channel);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    // Bit 8 of defaults drops the detail.
    public static void sendError(
            PuVpnService service,
            ResultReceiver receiver,
            String code,
            String message,
            String detail,
            int defaults
    ) {
        // For example, defaults 16 gives 16 & 8 = 0 and keeps the detail, while 24 gives 8 and
        // drops it.
        service.sendErrorResult(receiver, code, message, (defaults & 8) != 0 ? null : detail, null);
    }

    /**
     * Does nothing without a receiver. A blank detail is left out, and a null statusPayload is
     * replaced by the runtime's current connection result; the reply uses result code 1.
     */
    public final void sendErrorResult(
            ResultReceiver receiver,
            String code,
            String message,
            String detail,
            String statusPayload
    ) {
        if (receiver == null) return;
        var result = new Bundle();
        result.putString("pu.vpn.ERROR_CODE", code);
        result.putString("pu.vpn.ERROR_MESSAGE", message);
        if (detail != null && !StringUtils.isBlank(detail)) {
            result.putString("pu.vpn.ERROR_DETAIL", detail);
        }
        result.putString(
                "connectionResult",
                statusPayload == null ? nativeConnectionResult() : statusPayload
        );
        receiver.send(1, result);
    }

    /**
     * Success replies carry only the current connection result, under result code 0.
     */
    public final void sendStatusResult(ResultReceiver receiver) {
        if (receiver == null) return;
        var result = new Bundle();
        result.putString(
                "connectionResult",
                nativeConnectionResult()
        );
        receiver.send(0, result);
    }

    /**
     * Returns the extra when it is non-empty; otherwise it sends VPN_INVALID_ARGUMENT, for example
     * "VPN startup is missing sid", leaves the foreground, stops this start id and returns null,
     * after which the caller returns START_NOT_STICKY.
     */
    public final String requireExtra(
            Intent intent,
            String name,
            ResultReceiver receiver,
            int startId
    ) {
        var value = intent.getStringExtra(name);
        if (value != null && value.length() != 0) return value;
        sendError(
                this,
                receiver,
                "VPN_INVALID_ARGUMENT",
                "VPN startup is missing ".concat(name),
                null,
                16
        );
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
        return null;
    }

    /**
     * Both protect methods call VpnService.protect the same way, so a socket they accept bypasses
     * the tunnel.
     */
    public final boolean protectSocket(int fd) {
        return protect(fd);
    }

    public final boolean protectSocketStrict(int fd) {
        return protect(fd);
    }

    @Override
    public final void onRevoke() {
        // Action 0 is run later on the main thread; super.onRevoke runs at once.
        handler.post(new ServiceActionTask(this, 0));
        super.onRevoke();
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
