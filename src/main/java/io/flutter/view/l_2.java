package io.flutter.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Builds the quiet notification channel "pu_vpn" that the VPN notification is posted on. */
public final class l_2 {
  private static NotificationChannel channel;

  private l_2() {}

  public static void t() {
    channel = new NotificationChannel("pu_vpn", "Goute", NotificationManager.IMPORTANCE_LOW);
  }

  public static NotificationChannel b() {
    return channel;
  }

  public static void m(NotificationChannel channel) {
    channel.setShowBadge(false);
  }

  public static void u(NotificationChannel channel) {
    channel.setSound(null, null);
  }

  public static void v(NotificationChannel channel) {
    channel.enableVibration(false);
  }

  public static void w(NotificationChannel channel) {
    channel.enableLights(false);
  }

  public static void x(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
  }
}
