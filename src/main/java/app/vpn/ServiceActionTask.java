package app.vpn;

import com.obtetro.gote.PuVpnService;

// Action 0 releases the companion binding; any other action binds it while background mode is on
// and the tunnel is up, and releases it otherwise.
public final class ServiceActionTask implements Runnable {
    public final int action;
    public final PuVpnService service;

    public ServiceActionTask(PuVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                service.getCore().release();
                break;
            }
            default: {
                PuVpnService svc = service;
                // Only this branch checks destroyed; action 0 releases even on a destroyed
                // service.
                if (svc.destroyed) return;
                OnceGuard g = svc.getCore();
                boolean bg = svc.backgroundEnabled;
                // The tunnel counts as up while a start is in progress, or when native status is 2
                // with a valid tunFd.
                boolean running = svc.running || (svc.nativeStatus() == 2 && svc.tunFd >= 0);
                if (!bg || !running) {
                    g.release();
                    break;
                }
                // pending holds the last bind result. A false result lets the next run try again.
                if (g.pending) break;
                g.pending = (Boolean) g.primary.invoke();
                break;
            }
        }
    }
}
