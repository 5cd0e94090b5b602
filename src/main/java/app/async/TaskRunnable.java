/*
 * Runs one of ten small actions on a target with an argument, chosen by kind; each case casts both
 * fields to the types it expects. The actions cover registering a result notifier, running a
 * runnable behind a ready gate, and reading and forwarding proxy settings. They also send one-time
 * VPN start and stop timeout errors, deliver a font, finish a scheduler job, and complete or
 * reschedule task nodes. Callers must pair each kind with matching target and argument types, or
 * the casts throw ClassCastException.
 */
package app.async;

import android.app.job.JobParameters;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import app.netchange.GatedRunnable;
import app.netchange.ProxyChangeReceiver;
import app.netchange.ProxyConfig;

import context.AppHolder;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.play_billing.s1_2;

import font.FontCallback;

import results.ResultSink;
import tasks.Slot;
import tasks.TaskQueue;

import jobs.Gate;
import jobs.TaskNode;
import jobs.TaskResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.base.TraceEvent;
import org.chromium.net.ProxyChangeListener;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the case in run; any value outside 0 to 8 takes the task-queue branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0:
                ContentHost contentHost = (ContentHost) target;
                PendingResult pendingResult = (PendingResult) argument;
                // Does the same registration ResultProvider does inline when it is already on the
                // main looper.
                contentHost.notifier.register(new ResultNotifier(pendingResult, contentHost));
                return;
            case 1:
                GatedRunnable gatedRunnable = (GatedRunnable) target;
                Runnable runnable = (Runnable) argument;
                // When the gate is not ready, the runnable is dropped, not queued.
                if (gatedRunnable.ready) {
                    runnable.run();
                    return;
                }
                return;
            case 2:
                ProxyChangeListener proxyChangeListener = (ProxyChangeListener) target;
                Intent intent = (Intent) argument;
                TraceEvent traceEvent = TraceEvent.scoped("ProxyChangeListener#getProxyConfig");
                ProxyConfig fromConnectivityManager;
                try {
                    // Asks the connectivity service for its default proxy; a null result falls
                    // through to ProxyConfig.NONE below.
                    fromConnectivityManager = ProxyConfig.fromProxyInfo(((ConnectivityManager) AppHolder.context.getSystemService("connectivity")).getDefaultProxy());
                    if (fromConnectivityManager != null) {
                        // On Q and later, a localhost entry with port -1 is not used as is: host
                        // and port come from the broadcast intent, while bypass list and PAC URL
                        // are kept from the connectivity manager.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fromConnectivityManager.host.equals("localhost") && fromConnectivityManager.port == -1) {
                            ProxyConfig configFromIntent = ProxyChangeListener.proxyFromIntent(intent);
                            String tag = s1_2.L("ProxyChangeListener");
                            Log.i(tag, "configFromConnectivityManager = " + fromConnectivityManager + ", configFromIntent = " + configFromIntent);
                            if (configFromIntent == null) {
                                // With no proxy in the intent either, null is passed on to
                                // proxySettingsChanged.
                                fromConnectivityManager = null;
                            } else {
                                fromConnectivityManager = new ProxyConfig(configFromIntent.host, configFromIntent.port, fromConnectivityManager.bypassList, fromConnectivityManager.pacUrl);
                            }
                        }
                    } else {
                        fromConnectivityManager = ProxyConfig.NONE;
                    }
                } catch (Throwable error) {
                    if (traceEvent != null) {
                        try {
                            traceEvent.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    }
                    throw error;
                }
                // On success the scope is closed before notifying, so the listener callback is not
                // traced under this event.
                if (traceEvent != null) {
                    traceEvent.close();
                }
                proxyChangeListener.proxySettingsChanged(fromConnectivityManager);
                return;
            case 3:
                ProxyChangeReceiver proxyChangeReceiver = (ProxyChangeReceiver) target;
                Intent receivedIntent = (Intent) argument;
                ((ProxyChangeListener) proxyChangeReceiver.target).proxySettingsChanged(ProxyChangeListener.proxyFromIntent(receivedIntent));
                return;
            case 4:
                AtomicBoolean replied = (AtomicBoolean) target;
                ResultSink resultSink = (ResultSink) argument;
                // The flag goes from false to true at most once, so this timeout error is sent
                // only if nothing has set it first. Once set, any later compareAndSet(false, true)
                // on the same flag fails.
                if (replied.compareAndSet(false, true)) {
                    resultSink.error("VPN_START_TIMEOUT", "VPN did not become ready within 30 seconds", null);
                    return;
                }
                return;
            case 5:
                AtomicBoolean stopHandled = (AtomicBoolean) target;
                ResultSink stopResult = (ResultSink) argument;
                // Same one-shot rule as the start timeout, with its own error code and message.
                if (stopHandled.compareAndSet(false, true)) {
                    stopResult.error("VPN_STOP_TIMEOUT", "VPN did not stop within 5 seconds", null);
                    return;
                }
                return;
            case 6:
                ((FontCallback) target).onFontRetrieved((Typeface) argument);
                return;
            case 7:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) target;
                JobParameters jobParameters = (JobParameters) argument;
                // Passing false tells the job scheduler the job should not be rescheduled.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 8:
                TaskNode taskNode = (TaskNode) target;
                TaskResult taskResult = (TaskResult) argument;
                // Order matters: prepare runs before the outcome is stored, and finish runs only
                // after, so finish can read taskNode.outcome.
                taskResult.prepare.run();
                taskNode.outcome = taskResult;
                taskNode.finish.run();
                return;
            default:
                TaskQueue taskQueue = (TaskQueue) target;
                TaskNode finishedNode = (TaskNode) argument;
                // All queue bookkeeping and rescheduling happen while holding the queue's monitor.
                synchronized (taskQueue) {
                    // The snapshot of waiting is taken before the finished node is added, so it
                    // holds only nodes that were already waiting. Iterating this copy keeps the
                    // loop valid even if schedule changes the live set.
                    HashSet hashSet = new HashSet((HashSet) taskQueue.waiting);
                    ((HashSet) taskQueue.running).remove(finishedNode);
                    ((HashSet) taskQueue.waiting).add(finishedNode);
                    TaskResult finishedResult = finishedNode.outcome;
                    Slot slot = finishedResult != null ? finishedResult.slot : null;
                    // The key mapping is dropped only when the outcome has a non-null key and
                    // either there is no slot or its gate is not open. For example, a closed gate
                    // with key "k" removes "k" from byKey, while an open gate keeps it.
                    if ((slot == null || !((Gate) slot.gate).isOpen())
                            && ((finishedNode.outcome != null ? finishedNode.outcome.key() : null) != null)) {
                        ((HashMap) taskQueue.byKey).remove(finishedNode.outcome != null ? finishedNode.outcome.key() : null);
                    }
                    // The finished node is scheduled first, then each previously waiting node. For
                    // example, waiting {A, B} and finished C give schedule(C), then A and B in the
                    // set's iteration order.
                    taskQueue.schedule(finishedNode);
                    Iterator it = hashSet.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            TaskNode waitingNode = (TaskNode) it.next();
                            taskQueue.schedule(waitingNode);
                        } else {
                            return;
                        }
                    }
                }
        }
    }
}
