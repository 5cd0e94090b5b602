/*
 * Ties the companion service binding to the service core. Connecting and disconnecting do nothing.
 * A binding that dies releases the core and posts a status update. A null binding only releases
 * the core.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obtetro.gote.PuVpnService;

// Connection to VpnCompanionService; a dead or null binding releases the service core.
public final class CompanionConnection implements ServiceConnection {
    public final PuVpnService service;

    public CompanionConnection(PuVpnService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        service.getCore().release();
        service.postStatusUpdate();
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        // Unlike onBindingDied, no status update is posted here.
        service.getCore().release();
    }
}
