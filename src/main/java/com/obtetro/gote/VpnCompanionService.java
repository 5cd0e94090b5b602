/*
 * Gives any client that binds a plain Binder with no methods of its own, and keeps no other state.
 */
package com.obtetro.gote;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class VpnCompanionService extends Service {

    public final Binder binder = new Binder();

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }
}
