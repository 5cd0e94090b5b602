/*
 * Supplies the steps that bind and unbind VpnCompanionService through the service's
 * CompanionConnection. Step 0 creates an OnceGuard holding step 1 and step 2. Step 1 returns a
 * Boolean telling whether the bind succeeded, which ServiceActionTask casts and keeps. Step 2
 * unbinds and returns Unit.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;

import com.obtetro.gote.PuVpnService;
import com.obtetro.gote.VpnCompanionService;

import functions.Supplier2;
import lang.Unit;

// Step 0 builds the guard, step 1 binds VpnCompanionService, any other step unbinds it.
public final class VpnBindingStep implements Supplier2 {
    public final int step;
    public final PuVpnService service;

    public VpnBindingStep(PuVpnService service, int step) {
        this.step = step;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        switch (step) {
            case 0: {
                return new OnceGuard(new VpnBindingStep(service, 1), new VpnBindingStep(service, 2));
            }
            case 1: {
                CompanionConnection c = service.helper;
                boolean bound;
                try {
                    // BIND_AUTO_CREATE creates the companion if it is not running. BIND_IMPORTANT
                    // asks that it be raised to the client's foreground level.
                    bound = service.bindService(
                            new Intent(service, VpnCompanionService.class),
                            c,
                            Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE
                    );
                    // Android expects unbindService even after bindService returns false, since
                    // the connection may stay registered. The IllegalArgumentException thrown for
                    // a never-registered connection is ignored.
                    if (!bound) {
                        try {
                            service.unbindService(c);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                } catch (RuntimeException e) {
                    try {
                        service.unbindService(c);
                    } catch (IllegalArgumentException ignored) {
                    }
                    // Any runtime failure while binding gets the same cleanup and is reported as
                    // not bound.
                    bound = false;
                }
                return bound;
            }
            default: {
                try {
                    // Unbinding a connection that is not bound throws IllegalArgumentException. It
                    // is swallowed, so repeated unbinds just return Unit.
                    service.unbindService(service.helper);
                } catch (IllegalArgumentException e) {
                }

                Unit unit = Unit.INSTANCE;
                return unit;
            }
        }
    }
}
