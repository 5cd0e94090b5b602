/*
 * Deferred Runnable that carries one int code and a payload, and whose run method branches on
 * kind: 0 pushes the code to the network change notifier as a new connection type, 1 treats the
 * payload as a request status listener, 2 walks a copied list of init listeners, and any other
 * kind passes the code to a client connection's onSuspended.
 */
package app.netchange;

import android.widget.EditText;

import com.google.android.gms.internal.play_billing.s1_2;

import java.util.ArrayList;
import java.util.List;

import org.chromium.net.NetworkChangeNotifier;
import org.chromium.net.impl.VersionSafeCallbacks;

/** Runs one of several deferred callbacks that take an int, chosen by {@code kind}. */
public final class CallbackTask implements Runnable {
  public final int kind;
  public final int code;
  public final Object payload;

  public CallbackTask(final List callbacks, final int code, final Throwable t) {
    this.kind = 2;
    s1_2.i(callbacks, "initCallbacks cannot be null");
    // Copies the list so later changes to the caller's list don't alter which listeners run.
    this.payload = new ArrayList(callbacks);
    this.code = code;
  }

  /**
   * kind must match the payload type its branch in run expects, since each branch casts payload
   * without checking.
   */
  public CallbackTask(final Object payload, final int code, final int kind) {
    this.kind = kind;
    this.code = code;
    this.payload = payload;
  }

  @Override
  public final void run() {
    int i;
    switch (kind) {
      case 0:
        {
          final var notifier =
              (NetworkChangeNotifier) ((ContextHolder) this.payload).handler.notifierHolder.notifier;
          // The code is stored as the notifier's connection type and then passed as the new value,
          // alongside the current default net id.
          final int netId = notifier.connectionType = this.code;
          notifier.notifyConnectionTypeChanged(notifier.getCurrentDefaultNetId(), netId);
          return;
        }
      case 1:
        {
          final var listener = (VersionSafeCallbacks.UrlRequestStatusListener) payload;
          switch (code) {
            default:
              throw new IllegalArgumentException("No request status found.");
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
              listener.getClass();
              throw null;
          }
        }
      case 2:
        {
          final var list = (ArrayList) payload;
          final var size = list.size();
          // Only code 1 updates each listener's EditText, passing 1; any other code leaves the
          // EditTexts untouched.
          if (code != 1) {
            i = 0;
            for (int j = i; i < size; j = ++i) {
              ((textinit.InitListener) list.get(j)).getClass();
            }
          } else {
            i = 0;
            for (int j = i; i < size; j = ++i) {
              textinit.EditTextUpdater.update(
                  (EditText) ((textinit.InitListener) list.get(j)).editTextRef.get(), 1);
            }
          }
          break;
        }
      default:
        ((client.ClientConnection) payload).onSuspended(code);
    }
  }
}
