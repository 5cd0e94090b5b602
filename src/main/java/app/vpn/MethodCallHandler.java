/*
 * Dispatches channel calls by the mode fixed at construction. Mode 0 handles only open: it
 * launches a VIEW intent limited to one payment app's package when the URL fits that method's
 * schemes or domains, then replies whether it launched. Any other mode switches on the method
 * name. Some methods reply at once (rules directory, network availability, status queries).
 * probeNode is handed to the prober's executor, and start goes to the activity or the VPN
 * permission screen. stop sends a request to PuVpnService with a five-second timeout. start and
 * stop share MainActivity state (pendingResult, pendingArgs, startRequested, lastStatus,
 * cachedRevision), and both bump cachedRevision so replies for older starts count as cancelled.
 */
package app.vpn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import app.async.TaskRunnable;

import calls.ChannelCall;

import com.obtetro.gote.MainActivity;
import com.obtetro.gote.PuVpnService;

import handlers.CallHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import probe.TcpProber;

import results.ResultSink;

import runtime.Checks;
import runtime.TimeoutHolder;

import text.StringUtils;

/// Channel handler: mode 0 opens payment links, any other mode serves the VPN
/// methods.
public final class MethodCallHandler implements CallHandler {

  public final int mode;

  public final MainActivity activity;

  public MethodCallHandler(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onMethodCall(ChannelCall call, ResultSink result) {

    boolean opened = false;
    switch (mode) {
      default:
        {
          Object arguments = call.arguments;
          String methodName = call.method;
          // The hashCode switch only picks a candidate case; each case still checks equals, and a
          // mismatch breaks out to the notImplemented reply below.
          int methodHash = methodName.hashCode();
          MainActivity activity = this.activity;
          switch (methodHash) {
            case -1897784522:
              if (!methodName.equals("rulesDirectory")) {
                break;
              }
              {
                Context context = activity;
                // The folder sits under the no-backup files directory; mkdirs runs only when it is
                // missing and its result is unchecked, so the path is returned even if creation
                // failed.
                File file = new File(context.getNoBackupFilesDir(), "rules");
                if (!file.exists()) {
                  file.mkdirs();
                }
                result.success(file.getAbsolutePath());
                return;
              }
            case -1578507205:
              if (!methodName.equals("networkAvailable")) {
                break;
              }
              {
                Context context = activity;
                // Stays null when any ConnectivityManager call throws, so the reply is then null
                // rather than false.
                Object available = null;
                try {
                  ConnectivityManager connectivityManager =
                      context.getSystemService(ConnectivityManager.class);
                  // An empty network array leaves found false, giving a false reply.
                  Network[] allNetworks = connectivityManager.getAllNetworks();
                  boolean found = false;
                  for (Network network : allNetworks) {
                    NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(network);
                    // A non-VPN Wi-Fi, cellular or Ethernet network.
                    if (capabilities != null
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                      found = true;
                      break;
                    }
                  }
                  available = found;
                } catch (Exception e) {
                }
                result.success(available);
                return;
              }
            case -1124494894:
              if (!methodName.equals("probeNode")) {
                break;
              }
              // Non-map arguments, or entries of the wrong type, leave address null or port 0,
              // which the check below rejects.
              java.util.Map map = null;
              if (arguments instanceof Map) {
                map = (Map) arguments;
              }

              Object arg = null;
              if (map != null) arg = map.get("address");
              String address;
              if (arg instanceof String) {
                address = (String) arg;
              } else {
                address = null;
              }

              arg = null;
              if (map != null) arg = map.get("port");
              Number number;
              if (arg instanceof Number) {
                number = (Number) arg;
              } else {
                number = null;
              }

              // Port must lie in 1..65535; for example a missing port (0) or 70000 both reply null
              // without probing, as does a blank address.
              int port = number != null ? number.intValue() : 0;
              if (address == null || StringUtils.isBlank(address) || 1 > port || port >= 65536) {
                result.success(null);
                return;
              }

              arg = null;
              if (map != null) arg = map.get("timeoutMs");
              if (arg instanceof Number) {
                number = (Number) arg;
              } else {
                number = null;
              }

              // A missing timeout defaults to 20000 ms; for example 100 becomes 300 and 60000
              // becomes 20000.
              int timeoutMs = number != null ? number.intValue() : 20000;
              // Clamp to 300 ms .. 20 s.
              timeoutMs = timeoutMs < 300 ? 300 : timeoutMs > 20000 ? 20000 : timeoutMs;
              TcpProber prober = activity.prober;
              // The probe runs on the prober's executor and ResultConsumer replies later with
              // elapsed milliseconds or null, so this call returns before any reply.
              prober.executor
                  .execute(new TcpProbeTask(prober, address, port, timeoutMs, new ResultConsumer(result)));
              return;
            case -892481550:
              if (!methodName.equals("status")) {
                break;
              }
              {
                MainActivity.queryVpnStatus(activity, result, 6);
                return;
              }
            case 3540994:
              if (!methodName.equals("stop")) {
                break;
              }
              android.os.Handler mainHandler = activity.mainHandler;
              // startRequested is read before it is cleared, so a stop that arrives mid-start
              // still reaches the service even when it is not yet running.
              boolean wasStartRequested = activity.startRequested;
              activity.startRequested = false;
              // Bumping cachedRevision makes the StartResultReceiver of any earlier start reply
              // VPN_START_CANCELLED instead of its result.
              activity.cachedRevision++;
              // A start still waiting for VPN permission is answered with a cancellation now, and
              // its parked args and result are cleared.
              if (activity.pendingResult != null) {
                activity.pendingResult.error(
                    "VPN_START_CANCELLED", "Connection cancelled", null);
              }
              activity.pendingResult = null;
              activity.pendingArgs = null;
              activity.lastStatus = null;
              // Nothing was starting and no service is running, so success is replied without
              // sending a stop.
              if (!wasStartRequested && !activity.isVpnServiceRunning()) {
                result.success(null);
                return;
              }
              // The flag is shared by the receiver and the timeout task; the receiver answers only
              // if it wins compareAndSet.
              java.util.concurrent.atomic.AtomicBoolean replied =
                  new java.util.concurrent.atomic.AtomicBoolean(false);
              TimeoutHolder timeout = new TimeoutHolder();
              StopResultReceiver receiver =
                  new StopResultReceiver(replied, activity, timeout, result, mainHandler);

              Context context = activity;
              // timeout.value must be set before the intent goes out, because the receiver removes
              // exactly that runnable from mainHandler.
              timeout.value = new TaskRunnable(replied, 5, result);
              try {
                context.startService(new Intent(context, PuVpnService.class)
                    .setAction("pu.vpn.STOP")
                    .putExtra("pu.vpn.RESULT_RECEIVER", receiver));
                // The timeout is posted only after startService succeeds, so a failed send leaves
                // no pending timeout.
                mainHandler.postDelayed(timeout.value, 5000L);
                return;
              } catch (Exception e) {
                // compareAndSet keeps this error from following a reply already sent; a non-null
                // exception message replaces the default text.
                if (replied.compareAndSet(false, true)) {
                  String defMsg = "Could not stop VPN service";
                  String msg = e.getMessage();
                  if (msg != null) {
                    defMsg = msg;
                  }

                  result.error("VPN_STOP_FAILED", defMsg, null);
                }
                return;
              }
            case 109757538:
              if (!methodName.equals("start")) {
                break;
              }
              {
                // getClass() throws NullPointerException for null arguments; non-map arguments
                // fail the cast.
                arguments.getClass();
                java.util.Map args = (Map) arguments;
                // Only one start may wait for permission; a second is refused rather than
                // overwriting the first's parked result.
                if (activity.pendingResult != null) {
                  result.error(
                      "VPN_START_IN_PROGRESS",
                      "Another VPN start is awaiting permission",
                      null);
                  return;
                }
                // The new revision invalidates replies for earlier starts, and lastStatus is
                // cleared before this attempt.
                activity.cachedRevision++;
                activity.lastStatus = null;
                // prepare returns null once permission exists, so the start proceeds directly.
                Intent intent = VpnService.prepare(activity);
                if (intent != null) {
                  // VPN permission has to be granted first.
                  activity.pendingArgs = args;
                  // args and result stay parked on the activity until the permission screen
                  // reports back under request code 9001.
                  activity.pendingResult = result;
                  activity.startActivityForResult(intent, 9001);
                  return;
                }
                activity.startVpn(args, result);
                return;
              }
            case 616592630:
              if (!methodName.equals("nodeCacheAction")) {
                break;
              }
              {
                MainActivity.queryVpnStatus(activity, result, 4);
                return;
              }
            case 826807451:
              if (!methodName.equals("connectionResult")) {
                break;
              }
              {
                MainActivity.queryVpnStatus(activity, result, 2);
                return;
              }
            default:
              break;
          }
          result.notImplemented();
          return;
        }
      case 0:
        {
          // Mode 0 accepts only open; any other method is not implemented.
          if (!call.method.equals("open")) {
            result.notImplemented();
            return;
          }
          String url = (String) call.argument("url");
          // A missing url parses as an empty URI with null scheme and host, so neither payment
          // target matches.
          android.net.Uri uri = android.net.Uri.parse(url != null ? url : "");
          String host = uri.getHost();
          // Locale.ROOT keeps the domain comparison independent of the device locale.
          String lowerHost = (host != null ? host : "").toLowerCase(java.util.Locale.ROOT);
          String method = (String) call.argument("method");

          String targetPackage = null;
          if (method != null) {
            // Each known method admits its own app schemes, or https to its listed domain or a
            // subdomain. Anything else leaves targetPackage null.
            switch (method.hashCode()) {
              case -1414960566:
                if (method.equals("alipay")) {
                  if (!(Arrays.asList(new String[] {"alipay", "alipays"}).contains(uri.getScheme())
                          || Checks.areEqual(uri.getScheme(), "https")
                              && MainActivity.isSameOrSubdomain(lowerHost, "alipay.com"))) {
                    break;
                  }
                  targetPackage = "com.eg.android.AlipayGphone";
                }
                break;
              case 113584679:
                if (method.equals("wxpay")) {
                  // Any weixin URI passes; https passes only for tenpay.com, weixin.qq.com or
                  // their subdomains.
                  if (!Checks.areEqual(uri.getScheme(), "weixin")
                          && (!Checks.areEqual(uri.getScheme(), "https")
                              || !MainActivity.isSameOrSubdomain(lowerHost, "tenpay.com") && !MainActivity.isSameOrSubdomain(lowerHost, "weixin.qq.com"))) {
                    break;
                  }
                  targetPackage = "com.tencent.mm";
                }
                break;
            }
          }

          android.content.Context context = activity;
          // A URI carrying user info is never launched, whatever its host.
          if (targetPackage != null && uri.getUserInfo() == null) {
            try {
              // setPackage limits the VIEW intent to the target package. If the package is
              // missing, the exception leaves opened false.
              context.startActivity(
                  new android.content.Intent("android.intent.action.VIEW", uri)
                      .setPackage(targetPackage));
              opened = true;
            } catch (ActivityNotFoundException ignored) {
            } catch (SecurityException ignored) {
            }
          }
          // Replies false when no target matched or the launch threw.
          result.success(opened);
          return;
        }
    }
  }
}
