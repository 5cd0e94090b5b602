/*
 * One Runnable whose kind selects the work. Kind 0 passes value to a ResultConsumer. Kind 1 tears
 * down a PuVpnService start. Any other kind, including the 2 set by the two-argument constructor,
 * passes the handle and list on to a static call.
 */
package app.vpn;

import com.obtetro.gote.PuVpnService;

public final class ResultDispatcher implements Runnable {
  public final int kind;
  public final long value;
  public final Object payload;

  public ResultDispatcher(Object payload, long value, int kind) {
    this.kind = kind;
    this.payload = payload;
    this.value = value;
  }

  public ResultDispatcher(long startHandle, java.util.ArrayList cpuSnapshot) {
    this.kind = 2;
    this.value = startHandle;
    this.payload = cpuSnapshot;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 1:
        {
          PuVpnService service = (PuVpnService) payload;
          long startHandle = value;
          // Only tear down while this is still the current start.
          if (!service.destroyed && startHandle == service.startHandle) {
            // Resetting startHandle to 0 first means a second posted task for the same handle no
            // longer matches and does nothing.
            service.startHandle = 0;
            service.tunFd = -1;
            service.getCore().release();
            service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
          }
          return;
        }
      default:
        {
          long startHandle = value;
          java.util.ArrayList cpuSnapshot = (java.util.ArrayList) payload;
          internal.J.N.Ml5G_GLY(startHandle, cpuSnapshot);
          return;
        }
      case 0:
        ((ResultConsumer) payload).accept(value);
    }
  }
}
