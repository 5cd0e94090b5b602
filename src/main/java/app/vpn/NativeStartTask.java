package app.vpn;

import android.content.Intent;

import com.obtetro.gote.PuVpnService;

// Calls nativeStartV3 and posts the outcome to the service handler.
public final class NativeStartTask implements Runnable {
    public final PuVpnService service;
    public final long generation;
    public final String serverHost;
    public final int serverPort;
    public final String serverKey;
    public final Intent intent;
    public final String localAddress;
    public final String gateway;
    public final String dnsServers;
    public final String searchDomains;
    public final String proxyHost;
    public final String proxyAuth;
    public final boolean ipv6Enabled;
    public final long timeoutMillis;
    public final int requestId;

    public NativeStartTask(PuVpnService service, long generation, String serverHost, int serverPort, String serverKey, Intent intent, String localAddress, String gateway, String dnsServers, String searchDomains, String proxyHost, String proxyAuth, boolean ipv6Enabled, long timeoutMillis, int requestId) {
        this.service = service;
        this.generation = generation;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.serverKey = serverKey;
        this.intent = intent;
        this.localAddress = localAddress;
        this.gateway = gateway;
        this.dnsServers = dnsServers;
        this.searchDomains = searchDomains;
        this.proxyHost = proxyHost;
        this.proxyAuth = proxyAuth;
        this.ipv6Enabled = ipv6Enabled;
        this.timeoutMillis = timeoutMillis;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PuVpnService svc = service;
        long startSnapshot = generation;
        String host = serverHost;
        int port = serverPort;
        String key = serverKey;
        Intent intentSnapshot = intent;
        String localAddr = localAddress;
        String gw = gateway;
        String dns = dnsServers;
        String domains = searchDomains;
        String proxyHostSnap = proxyHost;
        String proxyAuthSnap = proxyAuth;
        boolean v6 = ipv6Enabled;
        long timeout = timeoutMillis;
        int currentRequestId = requestId;
        // Checked before the native call: a stale or stopped start neither calls native code nor
        // posts anything.
        if (!svc.running || svc.destroyed || startSnapshot != svc.generation) return;
        int rc;
        try {
            String transfer = intentSnapshot.getStringExtra("runtimeTransfer");
            // A missing runtimeTransfer extra is passed as an empty string.
            String transferValue = transfer == null ? "" : transfer;
            rc = svc.nativeStartV3(host, port, key, transferValue, localAddr, gw, dns, domains, proxyHostSnap, proxyAuthSnap, v6, timeout);
        } catch (LinkageError e) {
            svc.handler.post(new StartErrorTask(startSnapshot, svc, currentRequestId, e, 0));
            return;
        } catch (RuntimeException e) {
            svc.handler.post(new StartErrorTask(startSnapshot, svc, currentRequestId, e, 1));
            return;
        }
        // The generation snapshot travels with the result, so ReadyCheckTask discards it if a
        // newer start began meanwhile.
        svc.handler.post(new ReadyCheckTask(startSnapshot, svc, rc, currentRequestId));
    }
}
