package app.netchange;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.chromium.net.NetworkChangeNotifier;

/**
 * Watches the default network for a notifier. run() re-checks it only while the watcher is ready
 * (registered) and enabled; update() re-reads the connection type and, when it changed, records it
 * on the notifier and tells its observers.
 */
public final class GatedRunnable implements Runnable {
  // Connection types as the notifier's observers know them.
  private static final int TYPE_UNKNOWN = 0;
  private static final int TYPE_ETHERNET = 1;
  private static final int TYPE_WIFI = 2;
  private static final int TYPE_NONE = 6;
  private static final int TYPE_BLUETOOTH = 7;

  /** Holds the notifier that update() reports to. */
  public static final class NotifierHolder {
    public final Object notifier;

    public NotifierHolder(final Object notifier) {
      this.notifier = notifier;
    }
  }

  public final ConnectivityManager connectivityManager;
  public final NotifierHolder notifierHolder;
  public volatile boolean ready;
  public volatile boolean enabled;

  public GatedRunnable(final Context context, final NetworkChangeNotifier notifier) {
    this.connectivityManager = context.getSystemService(ConnectivityManager.class);
    this.notifierHolder = new NotifierHolder(notifier);
  }

  @Override
  public final void run() {
    if (ready && enabled) update();
  }

  public final void update() {
    final int type = currentConnectionType();
    final var notifier = (NetworkChangeNotifier) notifierHolder.notifier;
    // An unchanged type is not reported again.
    if (type == notifier.connectionType) return;
    notifier.connectionType = type;
    notifier.notifyConnectionTypeChanged(notifier.getCurrentDefaultNetId(), type);
  }

  private int currentConnectionType() {
    final Network network = connectivityManager.getActiveNetwork();
    if (network == null) return TYPE_NONE;
    final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
    if (capabilities == null) return TYPE_UNKNOWN;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return TYPE_WIFI;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return TYPE_ETHERNET;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return TYPE_BLUETOOTH;
    return TYPE_UNKNOWN;
  }
}
