/*
 * Decides on the service handler whether a native start succeeded. Success needs result code 0 and
 * native status 2. Then the running flag is cleared, the pending receiver is taken, the ongoing
 * notification is posted and the status is sent out. Otherwise the failure goes to
 * onNativeStartFailed with the code and any native error.
 */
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
    public final int startId;

    public ReadyCheckTask(long generation, PuVpnService service, int resultCode, int startId) {
        this.generation = generation;
        this.service = service;
        this.resultCode = resultCode;
        this.startId = startId;
    }

    @Override
    public final void run() {
        // Repeats the staleness check, because the service state can change between posting this
        // task and running it.
        if (generation != service.generation || service.destroyed || !service.running) return;
        boolean readySuccess = resultCode == 0 && service.nativeStatus() == 2;
        if (readySuccess) {
            service.running = false;
            ResultReceiver pending = service.pendingReceiver;
            // Cleared before sending, so a later success on the same service finds no receiver to
            // answer twice.
            service.pendingReceiver = null;
            service.getSystemService(NotificationManager.class).notify(9101, VpnNetworks.buildNotification(service));
            service.postStatusUpdate();
            service.sendStatusResult(pending);
            return;
        }
        String detail = StringFormat.concat(resultCode, "连接组件未就绪 (code ", ")");
        String nativeErr = service.nativeLastError();
        // A blank native error is passed as null, so only a non-blank message reaches the failure
        // handler.
        service.onNativeStartFailed(startId, detail, !StringUtils.isBlank(nativeErr) ? nativeErr : null);
    }
}
