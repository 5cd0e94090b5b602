/*
 * Deferred notification that passes its timestamp and net id to every observer of the network
 * change notifier, without the default-network handling of NetworkChangeNotifyTask.
 */
package app.netchange;

import internal.J.N;

import org.chromium.net.NetworkChangeNotifier;

public final class NetworkListenersNotifyTask implements Runnable {
  public final int netId;
  public final long timestamp;

  public final ContextHolder source;

  public NetworkListenersNotifyTask(
      final ContextHolder source, final long timestamp, final int netId) {
    this.timestamp = timestamp;
    this.netId = netId;
    this.source = source;
  }

  @Override
  public final void run() {
    for (final var observer :
        ((NetworkChangeNotifier) source.handler.notifierHolder.notifier).observers) {
      N.MBT1i5cd((Long) observer, timestamp, netId);
    }
  }
}
