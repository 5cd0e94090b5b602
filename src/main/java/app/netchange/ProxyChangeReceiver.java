/*
 * Handles three kinds of broadcast, chosen by mode. In modes 0 and 1, a proxy-change intent
 * becomes a task for the ProxyChangeListener held in target; the task runs inline on that
 * listener's looper or is posted to its handler. Mode 1 first counts the call in a shared metric
 * registry. Any other mode finishes the WebViewActivity held in target when the close action
 * arrives. The single-argument constructor always gives mode 0, and target's runtime type must
 * match the mode chosen.
 */
package app.netchange;

import app.async.TaskRunnable;
import app.core.SharedState;
import app.metrics.Metric;
import app.metrics.Metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.chromium.base.TraceEvent;
import org.chromium.net.ProxyChangeListener;

public final class ProxyChangeReceiver extends BroadcastReceiver {
	/**
	 * Selects the branch in onReceive; any value other than 0 and 1 falls to the close-action
	 * branch.
	 */
	public final int mode;
	public final Object target;

	public ProxyChangeReceiver(ProxyChangeListener proxyChangeListener) {
		this.mode = 0;
		this.target = proxyChangeListener;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Object target = this.target;
		switch (mode) {
			case 0:
				// The trace scope is closed by try-with-resources, even if the task throws while
				// running inline.
				try (TraceEvent event = TraceEvent.scoped("ProxyBroadcastReceiver#onReceive")) {
					if ("android.intent.action.PROXY_CHANGE".equals(intent.getAction())) {
						ProxyChangeListener proxyChangeListener = (ProxyChangeListener) target;
						TaskRunnable taskRunnable = new TaskRunnable(proxyChangeListener, 2, intent);
						// Runs the task at once when already on the listener's looper; otherwise
						// posts it through the listener's handler.
						if (proxyChangeListener.looper == Looper.myLooper()) {
							taskRunnable.run();
						} else {
							proxyChangeListener.handler.post(taskRunnable);
						}
					}
				}
				return;
			case 1:
				try (TraceEvent event = TraceEvent.scoped("ProxyChangeListener.ProxyReceiver#onReceive")) {
					SharedState sharedState = Metrics.registry;
					AtomicInteger atomicInteger = sharedState.overflowCount;
					HashMap hashMap = sharedState.entries;
					ReentrantReadWriteLock reentrantReadWriteLock = sharedState.lock;
					Metric metric;
					// Fast path: if the metric is already registered, one sample of 0 is recorded
					// under the shared read lock, and a false return from record is counted in
					// overflowCount.
					reentrantReadWriteLock.readLock().lock();
					try {
						metric = (Metric) hashMap.get("Net.ProxyChangeListener.ReflectedCall");
						if (metric != null && !metric.record(0)) {
							atomicInteger.incrementAndGet();
						}
					} finally {
						reentrantReadWriteLock.readLock().unlock();
					}
					if (metric == null) {
						// Not registered yet: register it under the write lock, unless the map is full.
						reentrantReadWriteLock.writeLock().lock();
						try {
							// Looked up again because another thread may have registered it
							// between the read lock being released and the write lock being taken.
							Metric registeredMetric = (Metric) hashMap.get("Net.ProxyChangeListener.ReflectedCall");
							if (registeredMetric == null) {
								// Registration is capped at 256 entries; at the cap the call is
								// only counted as overflow and no sample is recorded.
								if (hashMap.size() >= 256) {
									atomicInteger.incrementAndGet();
								} else {
									registeredMetric = new Metric(1, "Net.ProxyChangeListener.ReflectedCall");
									hashMap.put("Net.ProxyChangeListener.ReflectedCall", registeredMetric);
								}
							}
							if (registeredMetric != null && !registeredMetric.record(0)) {
								atomicInteger.incrementAndGet();
							}
						} finally {
							reentrantReadWriteLock.writeLock().unlock();
						}
					}
					if ("android.intent.action.PROXY_CHANGE".equals(intent.getAction())) {
						ProxyChangeListener proxyChangeListener2 = (ProxyChangeListener) target;
						// Unlike mode 0, the task is built around this receiver rather than around
						// the listener.
						TaskRunnable taskRunnable2 = new TaskRunnable(this, 3, intent);
						if (proxyChangeListener2.looper == Looper.myLooper()) {
							taskRunnable2.run();
						} else {
							proxyChangeListener2.handler.post(taskRunnable2);
						}
					}
				}
				return;
			default:
				// Fallback branch: target must be a WebViewActivity, and any other action is
				// ignored.
				if ("close action".equals(intent.getAction())) {
					((WebViewActivity) target).finish();
					return;
				}
				return;
		}
	}

	public ProxyChangeReceiver(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}
}
