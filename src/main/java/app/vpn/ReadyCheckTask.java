package app.vpn;

import android.app.NotificationManager;
import android.os.ResultReceiver;

import com.obtetro.gote.PuVpnService;
import format.StringFormat;
import text.StringUtils;

// Runs on the service handler once nativeStartV3 has returned; completes the pending start or reports the failure.
public final class ReadyCheckTask implements Runnable {
    public final long generation;
    public final PuVpnService service;
    public final int resultCode;
    public final int errorCode;

    public ReadyCheckTask(long generation, PuVpnService service, int resultCode, int errorCode) {
        this.generation = generation;
        this.service = service;
        this.resultCode = resultCode;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        long myGen = generation;
        PuVpnService svc = service;
        int startRc = resultCode;
        // The errorCode field carries the request id that NativeStartTask passes in after rc.
        int currentRequestId = errorCode;
        // Dropped when a newer start began, the service is gone, or running is already cleared.
        // Because running is cleared on success, a second check for the same start also does
        // nothing.
        if (myGen != svc.generation || svc.destroyed || !svc.running) return;
        // Success needs both rc 0 and native status 2; anything else goes to onNativeStartFailed.
        boolean readySuccess = startRc == 0 && svc.nativeStatus() == 2;
        if (readySuccess) {
            svc.running = false;
            ResultReceiver pending = svc.pendingReceiver;
            // Cleared before sending, so the receiver is answered only once.
            svc.pendingReceiver = null;
            svc.getSystemService(NotificationManager.class).notify(9101, VpnNetworks.buildNotification(svc));
            svc.postStatusUpdate();
            svc.sendStatusResult(pending);
            return;
        }
        String detail = StringFormat.concat(startRc, "连接组件未就绪 (code ", ")");
        String nativeErr = svc.nativeLastError();
        svc.onNativeStartFailed(currentRequestId, detail, !StringUtils.isBlank(nativeErr) ? nativeErr : null);
    }
}
