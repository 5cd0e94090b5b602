package vpn;

import android.content.Intent;

import com.obtetro.gote.PuVpnService;

/** Stops the tunnel that the native runtime disconnected, unless a newer start or stop came since. */
public final class MeteredDisconnectTask implements Runnable {
  public final PuVpnService service;
  public final long expectedGeneration;
  public final int kind;

  public MeteredDisconnectTask(PuVpnService service, long expectedGeneration, int kind) {
    this.service = service;
    this.expectedGeneration = expectedGeneration;
    this.kind = kind;
  }

  @Override
  public final void run() {
    if (service.destroyed || expectedGeneration != service.generation) return;
    service.startService(new Intent(service, PuVpnService.class).setAction("pu.vpn.STOP"));
  }
}
