/*
 * Deferred Runnable that holds two untyped slots, first and second, and a kind that decides how
 * run casts and uses them. Kinds cover network observer notifications, billing requests that end
 * with a logged error result, removal of a handle registration, delivery of a finished Cronet
 * read, a font callback, request-context initialization with timing, a timeout that cancels a slow
 * future, batched draining of a task queue, and, for any kind without its own case, finishing an
 * API client connection. Because each branch casts without checks, the constructor used must put
 * each object in the slot its kind reads.
 */
package app.netchange;

import android.graphics.Typeface;
import android.net.Network;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import com.google.android.gms.internal.play_billing.s1_2;

import futures.ResultDelivery;

import internal.J.N;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.chromium.net.NetworkChangeNotifier;
import org.chromium.net.impl.CronetUrlRequest;
import org.chromium.net.impl.CronetUrlRequestContext;

import services.BillingResults;
import services.BroadcastManager;

/** Runs one of several deferred actions, chosen by {@code kind}. */
public final class DispatchTask implements Runnable {
  public final int kind;

  /**
   * Not final: kind 11 clears it after taking the buffer, and kind 16 replaces it with each task
   * it polls.
   */
  public Object first;

  public final Object second;

  /**
   * Generic constructor; stores first and second in the order given.
   */
  public DispatchTask(final Object first, final Object second, final int kind, final boolean flag) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  /**
   * Kind 11 constructor; first is left null, and case 11 reads it as the ByteBuffer to deliver, so
   * it must be assigned before run.
   */
  public DispatchTask(final CronetUrlRequest cronetUrlRequest) {
    this.kind = 11;
    this.second = cronetUrlRequest;
  }

  /**
   * Takes second before first, unlike the four-argument constructor, so callers must keep the
   * argument order straight.
   */
  public DispatchTask(final Object second, final int kind, final Object first) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  /**
   * Kind 7 constructor: billing goes in first and listener in second; only these two are kept.
   */
  public DispatchTask(
      final services.BillingConnection billing,
      final bridge.ResponseListener listener,
      final services.RequestOptions options) {
    this.kind = 7;
    this.first = billing;
    this.second = listener;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          // Every observer receives the same network handle, read once before the loop.
          final long networkHandle = ((Network) this.first).getNetworkHandle();
          for (final var observer :
              ((NetworkChangeNotifier)
                      ((ContextHolder) this.second).handler.notifierHolder.notifier)
                  .observers)
            N.MDpuHJTB((Long) observer, networkHandle);
          break;
        }
      case 15:
        ((services.ValueConsumer) this.first).accept(second);
        break;
      case 3:
        {
          final services.BillingConnection billing = (services.BillingConnection) this.first;
          final bridge.ResponseListener listener = (bridge.ResponseListener) this.second;
          final services.ResponseResult result = BillingResults.ERROR_RESULT;
          // Logs the error result with codes 24 and 13 before the listener sees it; kinds 1, 7, 8
          // and 9 follow the same pattern with their own second code.
          billing.logResult(24, 13, result);
          listener.onCompleted(result);
          break;
        }
      case 7:
        {
          final services.BillingConnection billing = (services.BillingConnection) this.first;
          final bridge.ResponseListener listener = (bridge.ResponseListener) this.second;
          final services.ResponseResult result = BillingResults.ERROR_RESULT;
          billing.logResult(24, 4, result);
          final futures.Completer completer = (futures.Completer) listener.completer;
          // Instead of a direct callback, the result goes through s1_2.w and is delivered to the
          // listener's completer.
          ResultDelivery.deliver(s1_2.w(result), completer);
          break;
        }
      case 8:
        {
          final services.BillingConnection billing = (services.BillingConnection) this.first;
          final callbacks.ItemsListener listener = (callbacks.ItemsListener) this.second;
          final services.ResponseResult result = BillingResults.ERROR_RESULT;
          billing.logResult(24, 7, result);
          final Object defaultItems = bridge.ItemsResult.DEFAULT;
          final com.google.android.gms.internal.play_billing.s_2 emptyItems =
              com.google.android.gms.internal.play_billing.u_2.j;
          final com.google.android.gms.internal.play_billing.z_2 empty =
              com.google.android.gms.internal.play_billing.z_2.m;
          // The listener receives an ItemsResult built from z_2.m in both slots and 3.
          listener.onItems(result, new bridge.ItemsResult(empty, 3, empty));
          break;
        }
      // Kinds 4, 5 and 10 hand the error result and code 24 to a BillingConnection helper instead
      // of logging here.
      case 4:
        (((services.BillingConnection) first))
            .respondToListener(((bridge.ResponseListener) second), BillingResults.ERROR_RESULT, 24, null);
        break;
      case 2:
        {
          final services.BillingConnection billing = (services.BillingConnection) this.first;
          final services.ResponseResult result = (services.ResponseResult) this.second;
          final adapters.Slot listener = billing.broadcastManager.listener;
          final BroadcastManager manager = billing.broadcastManager;
          // A missing listener is only logged, so the result is dropped rather than throwing.
          if (listener != null) {
            manager.listener.onResult(result, null);
            break;
          } else {
            com.google.android.gms.internal.play_billing.y_2.h(
                "BillingClient", "No valid listener is set in BroadcastManager");
            break;
          }
        }
      case 5:
        {
          final services.BillingConnection billing = (services.BillingConnection) this.first;
          final bridge.ResponseListener listener = (bridge.ResponseListener) this.second;
          final services.ResponseResult result = BillingResults.ERROR_RESULT;
          billing.respondToQuery(listener, result, 24, null);
          break;
        }
      case 10:
        (((services.BillingConnection) first))
            .respondToRequest(((bridge.ResponseListener) second), BillingResults.ERROR_RESULT, 24, null);
        break;
      case 9:
        {
          final services.BillingConnection billing = (services.BillingConnection) this.first;
          final bridge.ResponseListener listener = (bridge.ResponseListener) this.second;
          final services.ResponseResult result = BillingResults.ERROR_RESULT;
          billing.logResult(24, 9, result);
          final com.google.android.gms.internal.play_billing.s_2 emptyItems =
              com.google.android.gms.internal.play_billing.u_2.j;
          listener.onItemsResponse(result, com.google.android.gms.internal.play_billing.z_2.m);
          break;
        }
      case 1:
        {
          final services.BillingConnection billing = (services.BillingConnection) this.first;
          final bridge.ResponseListener listener = (bridge.ResponseListener) this.second;
          final services.ResponseResult result = BillingResults.ERROR_RESULT;
          billing.logResult(24, 3, result);
          listener.onResponse(result);
          break;
        }
      case 13:
        // The removal happens under the registration's lock, taking the key from entry.first and
        // the map from the pair in entry.second.
        synchronized (((handles.Registration) second).lock) {
          final var entry = ((handles.Registration) second).entry;
          ((Map) ((util.Pair) entry.second).second).remove((handles.Key) entry.first);
        }
        break;
      case 11:
        {
          ((CronetUrlRequest) this.second).checkCallingThread();
          final var byteBuffer = (ByteBuffer) first;
          // Clearing first means this task no longer references the buffer once it is handed to
          // the callback.
          first = null;
          try {
            final var lock = ((CronetUrlRequest) this.second).lock;
            CronetUrlRequest cronetUrlRequest;
            synchronized (lock) {
              // If isDone() is true under the lock, the buffer is never delivered.
              if (((CronetUrlRequest) this.second).isDone()) return;
              cronetUrlRequest = (CronetUrlRequest) this.second;
              // waitingOnRead is set while still holding the lock used for the isDone check.
              cronetUrlRequest.waitingOnRead = true;
            }
            // The callback runs outside the lock; anything it throws goes to onCallbackException
            // instead of escaping the executor.
            cronetUrlRequest.callback.onReadCompleted(cronetUrlRequest, cronetUrlRequest.responseInfo, byteBuffer);
          } catch (final Exception ex) {
            CronetUrlRequest.onCallbackException((CronetUrlRequest) this.second, ex);
          }
          break;
        }
      case 14:
        {
          final var typeface = (Typeface) second;
          ((font.FontCallback) ((adapters.Slot) first).target).onFontRetrieved(typeface);
          break;
        }
      case 12:
        {
          // Initialization runs while holding initLock; the trace section opened here is closed on
          // both the normal and the failing path.
          synchronized (((CronetUrlRequestContext) second).initLock) {
            tracing.Tracing.beginSection(
                "CronetUrlRequestContext#CronetUrlRequestContext initializing request context");
            try {
              final var requestContext = (CronetUrlRequestContext) second;
              N.M6Dz0nZ5(requestContext.nativeHandle, requestContext);
            } catch (final Throwable ex) {
              try {
                Trace.endSection();
              } catch (final Throwable ex2) {
                // A failure while closing the trace section is attached to the original exception,
                // which is then rethrown.
                ex.addSuppressed(ex2);
              }
              throw ex;
            }
            Trace.endSection();
          }
          final var timer = (callbacks.InitTimer) this.first;
          if (timer == null) break;
          // Elapsed time since the timer's start, in milliseconds: a timer started at 1000 and run
          // at 1250 gives 250.
          final int elapsedMs = (int) (SystemClock.uptimeMillis() - timer.startTime);
          final var lock = timer.record;
          synchronized (lock) {
            final var record = timer.record;
            record.initDurationMs = elapsedMs;
            // The record is reported only when both durations are non-negative, so a negative
            // otherDurationMs holds back the report.
            if (record.otherDurationMs >= 0 && elapsedMs >= 0) timer.reporter.report(record);
          }
          break;
        }
      case 6:
        {
          final var future = (Future) this.first;
          // A future that already finished or was cancelled is left alone, and the fallback
          // runnable does not run.
          if (future.isDone() || future.isCancelled()) break;
          final var runnable = (Runnable) second;
          // Cancels with interruption allowed, logs, then runs the optional fallback runnable on
          // this thread.
          future.cancel(true);
          com.google.android.gms.internal.play_billing.y_2.h(
              "BillingClient", "Async task is taking too long, cancel it!");
          if (runnable == null) break;
          runnable.run();
          break;
        }
      case 16:
        {
          final var queue = (concurrent.TaskQueue) this.second;
          final var dispatcher = queue.dispatcher;
          var runs = 0;
          do {
            try {
              ((Runnable) this.first).run();
            } catch (final Throwable ex) {
              // A throwing task is reported and the loop moves on, so one failure doesn't stop the
              // queue.
              dispatch.ErrorReporter.report(ex, context.DefaultContext.INSTANCE);
            }
            final var next = queue.poll();
            // An empty queue ends the batch without re-dispatching.
            if (next == null) return;
            // Trace: after the 16th task, ++runs is 16, so each later pass checks
            // isDispatchNeeded; if false the loop keeps running tasks here, if true it leaves with
            // the next task already stored in first.
            this.first = next;
          } while (++runs < 16 || !dispatcher.isDispatchNeeded());
          // After a batch of 16 tasks, hand the rest back to the dispatcher when it asks for it.
          dispatcher.dispatch(queue, this);
          return;
        }
      default:
        {
          final var status = (api.ConnectionStatus) this.first;
          final var state = (services.ConnectionState) this.second;
          final var apiClient = (com.google.android.gms.common.internal.a_2) state.client;
          // Looks up the connection for this state's API key; with none registered, the status is
          // ignored.
          final var connection =
              (client.ClientConnection)
                  ((client.ApiManager) state.manager).connections.get((client.ApiKey) state.apiKey);
          if (connection != null) {
            // Status code 0 marks the state connected; any other code is passed to
            // onConnectionFailed.
            if (status.code == 0) {
              state.connected = true;
              // When l() is true, f is called only if an accessor is present, with the stored
              // scopes; otherwise f is called with null and, because l() was false, an empty set.
              if (apiClient.l()) {
                if (state.connected) {
                  final auth.Accessor accessor = (auth.Accessor) state.accessor;
                  if (accessor != null) apiClient.f(accessor, (Set) state.scopes);
                }
              } else
                try {
                  apiClient.f(null, apiClient.l() ? apiClient.w : Collections.emptySet());
                } catch (final SecurityException ex3) {
                  // A SecurityException from f is logged, b is called, and the connection fails
                  // with a new status of code 10.
                  Log.e("GoogleApiManager", "Failed to get service from broker. ", ex3);
                  apiClient.b("Failed to get service from broker.");
                  connection.onConnectionFailed(new api.ConnectionStatus(10), null);
                }
            } else connection.onConnectionFailed(status, null);
          }
          break;
        }
    }
  }
}
