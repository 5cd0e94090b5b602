/*
 * Starts the native tunnel and hands the outcome back to the service handler. run first checks
 * that the service is still running, not destroyed and on the same generation. It then calls
 * nativeStartV3 with the settings captured at construction. It posts a ReadyCheckTask carrying the
 * return code, or a StartErrorTask if the native call threw.
 */
package app.vpn;

import android.content.Intent;

import com.obtetro.gote.PuVpnService;

// Calls nativeStartV3 and posts the outcome to the service handler.
public final class NativeStartTask implements Runnable {
    public final PuVpnService service;
    /**
     * Service generation when the task was built. A mismatch at run time makes the task return
     * without starting anything.
     */
    public final long generation;
    public final String nodeId;
    public final int tunFd;
    public final String sid;
    public final Intent intent;
    public final String mode;
    public final String ruleDirectory;
    public final String geoFile;
    public final String siteFile;
    public final String rejectGeoFile;
    public final String rejectSiteFile;
    public final boolean fakeDnsEnabled;
    public final long startHandle;
    public final int startId;

    public NativeStartTask(PuVpnService service, long generation, String nodeId, int tunFd, String sid, Intent intent, String mode, String ruleDirectory, String geoFile, String siteFile, String rejectGeoFile, String rejectSiteFile, boolean fakeDnsEnabled, long startHandle, int startId) {
        this.service = service;
        this.generation = generation;
        this.nodeId = nodeId;
        this.tunFd = tunFd;
        this.sid = sid;
        this.intent = intent;
        this.mode = mode;
        this.ruleDirectory = ruleDirectory;
        this.geoFile = geoFile;
        this.siteFile = siteFile;
        this.rejectGeoFile = rejectGeoFile;
        this.rejectSiteFile = rejectSiteFile;
        this.fakeDnsEnabled = fakeDnsEnabled;
        this.startHandle = startHandle;
        this.startId = startId;
    }

    @Override
    public final void run() {
        // A stale task exits here without touching native code or posting any follow-up task.
        if (!service.running || service.destroyed || generation != service.generation) return;
        int rc;
        try {
            String transfer = intent.getStringExtra("runtimeTransfer");
            // A missing runtimeTransfer extra is passed as an empty string, so the native call
            // never receives null for it.
            String transferValue = transfer == null ? "" : transfer;
            rc = service.nativeStartV3(nodeId, tunFd, sid, transferValue, mode, ruleDirectory, geoFile, siteFile, rejectGeoFile, rejectSiteFile, fakeDnsEnabled, startHandle);
        } catch (LinkageError e) {
            // Kind 0 marks a LinkageError, which StartErrorTask turns into the reinstall message.
            service.handler.post(new StartErrorTask(generation, service, startId, e, 0));
            return;
        } catch (RuntimeException e) {
            // Kind 1 marks any other runtime exception and gives the generic start-failure
            // message.
            service.handler.post(new StartErrorTask(generation, service, startId, e, 1));
            return;
        }
        // Posted for every return code. ReadyCheckTask judges success from the code and the native
        // status on the handler thread.
        service.handler.post(new ReadyCheckTask(generation, service, rc, startId));
    }
}
