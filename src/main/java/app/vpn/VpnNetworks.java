/*
 * Keeps one process-wide HTTP transport tied to a chosen network. startMonitoring, under the
 * shared lock, finds a network, creates the transport, registers a NetworkWatcher and publishes
 * all three in static fields. Each later network event calls rebindTransport, which looks up a
 * network again and rebinds the transport to it. Lookups bind a short-lived UDP socket through
 * bindSocketToBestNetwork, which ranks networks by capability. buildNotification builds the
 * service's ongoing notification.
 */
package app.vpn;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.system.Os;
import android.system.OsConstants;

import com.gotenba.gote.R;
import com.leaf.mobile.MebeHttpTransport;

import compat.NotificationBuilder;
import runtime.Checks;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public abstract class VpnNetworks {
   /**
    * Non-null once startMonitoring has succeeded. It also serves as the marker that monitoring is
    * already set up.
    */
   public static MebeHttpTransport transport;
   public static ConnectivityManager connectivityManager;
   public static NetworkWatcher networkCallback;
   /**
    * Guards the static fields. rebindTransport holds it only around the rebind, not around the
    * network lookup.
    */
   public static final Object lock = new Object();

   // Binds the socket to the best network that has internet and is not a VPN: the validated active one,
   // else the first validated one, else the active one, else the first one. If that fails and
   // excludeVpn is false, the finder's network is tried instead.
   public static Network bindSocketToBestNetwork(Context context, ConnectivityManager connectivityManager, FileDescriptor fd, boolean excludeVpn) {
      // May be null. In that case the active-network passes find nothing, and only the validated
      // and first-usable passes can match.
      Network active = connectivityManager.getActiveNetwork();
      Network[] allNetworks = connectivityManager.getAllNetworks();
      ArrayList<NetworkCandidate> candidates = new ArrayList<>();

      for (Network network : allNetworks) {
         NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
         // The internet, not-VPN and validated capabilities fill the three flags. A network
         // whose capabilities come back null is skipped.
         NetworkCandidate candidate = capabilities == null ? null : new NetworkCandidate(network,
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
         if (candidate != null) {
            candidates.add(candidate);
         }
      }

      // Only networks with internet that are not VPNs are ranked, so this stage never picks a VPN
      // whatever excludeVpn is.
      ArrayList<NetworkCandidate> usable = new ArrayList<>();

      for (NetworkCandidate candidate : candidates) {
         if (candidate.internet && candidate.notVpn) {
            usable.add(candidate);
         }
      }

      // Example: with Wi-Fi active but unvalidated and mobile validated, pass 1 finds nothing and
      // pass 2 picks mobile.
      Iterator<NetworkCandidate> iterator = usable.iterator();

      NetworkCandidate match;
      // Pass 1 looks for the active network when it is also validated. match is reset before each
      // hasNext test, so it ends non-null only on a hit.
      while (true) {
         match = null;
         if (!iterator.hasNext()) {
            break;
         }

         match = iterator.next();
         if (Checks.areEqual(match.network, active) && match.validated) {
            break;
         }
      }

      Object best = match != null ? match.network : null;
      // Pass 2 takes the first validated usable network.
      if (best == null) {
         iterator = usable.iterator();

         while (true) {
            match = null;
            if (!iterator.hasNext()) {
               break;
            }

            match = iterator.next();
            if (match.validated) {
               break;
            }
         }

         best = match != null ? match.network : null;
         // Pass 3 takes the active network even when it is unvalidated.
         if (best == null) {
            iterator = usable.iterator();

            while (true) {
               match = null;
               if (!iterator.hasNext()) {
                  break;
               }

               match = iterator.next();
               if (Checks.areEqual(match.network, active)) {
                  break;
               }
            }

            best = match != null ? match.network : null;
            // Pass 4 takes the first usable network in getAllNetworks order, or null when the list
            // is empty.
            if (best == null) {
               NetworkCandidate first = usable.isEmpty() ? null : usable.get(0);
               best = first != null ? first.network : null;
            }
         }
      }

      Network network = (Network) best;
      // Built up front but invoked only when the ranked network is missing or its bind fails.
      VpnNetworkFinder finder = new VpnNetworkFinder(context, connectivityManager);
      Object bound = null;
      bind: {
         if (network != null) {
            try {
               // On success, the labelled break skips the fallback.
               network.bindSocket(fd);
               bound = network;
               break bind;
            } catch (Exception ignored) {
            }
         }

         if (!excludeVpn) {
            Object fallback = finder.invoke();
            // Skipped when the finder returns the same network whose bind just failed, which
            // avoids an identical second attempt.
            if (fallback != null && !fallback.equals(network)) {
               Network fallbackNetwork = (Network) fallback;
               try {
                  fallbackNetwork.bindSocket(fd);
                  bound = fallback;
               } catch (Exception ignored) {
               }
            }
         }
      }

      // Null when neither the ranked network nor the fallback could be bound.
      return (Network) bound;
   }

   /**
    * Builds the silent, ongoing, low-priority service notification on channel pu_vpn, with secret
    * lock-screen visibility. Tapping it opens the app's launch activity when the package has one.
    */
   public static Notification buildNotification(Context context) {
      NotificationBuilder builder = new NotificationBuilder(context, "pu_vpn");
      builder.notification.icon = R.drawable.ic_goute_status;
      builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Goute");
      builder.showWhen = false;
      builder.silent = true;
      builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
      builder.addFlag(Notification.FLAG_ONGOING_EVENT);
      builder.priority = -1;
      builder.category = "service";
      builder.visibility = Notification.VISIBILITY_SECRET;
      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // FLAG_IMMUTABLE is required for PendingIntents on newer Android. FLAG_UPDATE_CURRENT
      // refreshes an existing intent with request code 0.
      PendingIntent pendingIntent = launchIntent != null ? PendingIntent.getActivity(context, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : null;
      if (pendingIntent != null) {
         builder.contentIntent = pendingIntent;
      }

      Notification notification = builder.build();
      return notification;
   }

   /**
    * Returns at once if a transport already exists. With handleVpnLoop set, startup throws when no
    * network is found instead of creating an unbound transport.
    */
   public static void startMonitoring(ContextWrapper contextWrapper, boolean handleVpnLoop, boolean deferUntilVpn) {
      synchronized (lock) {
         if (transport != null) {
            return;
         }

         ConnectivityManager connectivityManager = contextWrapper.getApplicationContext().getSystemService(ConnectivityManager.class);
         Context applicationContext = contextWrapper.getApplicationContext();
         // Same lookup rebindTransport performs, since both negate deferUntilVpn before calling
         // findBoundNetwork.
         Network network = findBoundNetwork(applicationContext, connectivityManager, !deferUntilVpn);
         if (handleVpnLoop && network == null) {
            throw new IllegalStateException("no physical network is available for MEBE");
         }

         // Receives the found network, which can be null when handleVpnLoop is false.
         MebeHttpTransport mebeTransport = new MebeHttpTransport(Objects.requireNonNull(contextWrapper.getApplicationContext()), network, null, 4, null);
         NetworkWatcher callback = new NetworkWatcher(contextWrapper, connectivityManager, deferUntilVpn);
         // Matches networks with internet. Removing NOT_VPN drops the default not-VPN requirement,
         // so VPN networks are watched as well.
         NetworkRequest request = new NetworkRequest.Builder()
               .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
               .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
               .build();

         // If registration fails, the new transport is closed and nothing is published, so a later
         // call can start over.
         try {
            connectivityManager.registerNetworkCallback(request, callback);
         } catch (RuntimeException e) {
            mebeTransport.close();
            throw new IllegalStateException("could not monitor the physical network", e);
         }

         // Fields are published only after registration has succeeded.
         transport = mebeTransport;
         VpnNetworks.connectivityManager = connectivityManager;
         networkCallback = callback;
         // Called while still holding lock. rebindTransport takes the same lock again, which
         // Java's reentrant monitors allow.
         rebindTransport(contextWrapper, connectivityManager, deferUntilVpn);
      }
   }

   public static final void rebindTransport(Context context, ConnectivityManager connectivityManager, boolean excludeVpn) {
      Context applicationContext = context.getApplicationContext();
      // A null result leaves the transport on whatever network it was bound to before.
      Network network = findBoundNetwork(applicationContext, connectivityManager, !excludeVpn);
      if (network != null) {
         synchronized (lock) {
            try {
               MebeHttpTransport transport = VpnNetworks.transport;
               if (transport != null) {
                  // An IllegalStateException from binding is ignored. The next network event runs
                  // this again.
                  transport.bindToNetwork(network);
               }
            } catch (IllegalStateException ignored) {
            }
         }
      }
   }

   // Picks the network by binding a throwaway UDP socket, which is closed again afterwards.
   public static Network findBoundNetwork(Context context, ConnectivityManager connectivityManager, boolean excludeVpn) {
      try {
         // An IPv4 UDP socket used only as a probe. A successful bindSocket on it decides which
         // network is returned.
         FileDescriptor socket = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, 0);

         try {
            return bindSocketToBestNetwork(context, connectivityManager, socket, excludeVpn);
         } finally {
            // Closed in finally, so the descriptor is released whether binding returned or threw.
            Os.close(socket);
         }
      } catch (Exception e) {
         // Any failure, including socket creation, yields null, which the callers treat as no
         // network available.
         return null;
      }
   }
}
