/*
 * Deferred notification that passes a timestamp and net id to every observer of the network change
 * notifier and, when isDefault is set, also makes that net id the connection type and sends the
 * timestamp to each observer once more.
 */
package app.netchange;

import internal.J.N;

import org.chromium.net.NetworkChangeNotifier;

public final class NetworkChangeNotifyTask implements Runnable {
  public final int netId;
  public final boolean isDefault;
  public final long timestamp;

  public final ContextHolder source;

  public NetworkChangeNotifyTask(
      final ContextHolder source, final long timestamp, final int netId, final boolean isDefault) {
    this.timestamp = timestamp;
    this.netId = netId;
    this.isDefault = isDefault;
    this.source = source;
  }

  @Override
  public final void run() {
    final var timestamp = this.timestamp;
    final var netId = this.netId;
    final var handler = source.handler;
    // Observers are stored as Long values and passed straight to the N calls.
    for (final var observer : ((NetworkChangeNotifier) handler.notifierHolder.notifier).observers)
      N.MBT1i5cd((Long) observer, timestamp, netId);
    if (!isDefault) return;
    // The new network also becomes the default one.
    final var notifier = (NetworkChangeNotifier) handler.notifierHolder.notifier;
    notifier.connectionType = netId;
    notifier.notifyConnectionTypeChanged(notifier.getCurrentDefaultNetId(), netId);
    // Wraps the single timestamp in a one-element array for MpF$179U.
    final long[] handles = {timestamp};
    for (final var observer : ((NetworkChangeNotifier) (handler.notifierHolder.notifier)).observers)
      N.MpF$179U((Long) observer, handles);
  }
}
