/*
 * Each helper switches off one alert on a channel: badge, sound, vibration, lights, or lock-screen
 * display. They take effect only when applied before the channel is created with the notification
 * manager, since the app cannot change these settings afterwards.
 */
package com.obtetro.gote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Builds the quiet notification channel "pu_vpn" that the VPN notification is posted on. */
public final class NotificationChannels {
  private NotificationChannels() {}

  public static NotificationChannel create() {
    return new NotificationChannel("pu_vpn", "Goute", NotificationManager.IMPORTANCE_LOW);
  }

  public static void hideBadge(NotificationChannel channel) {
    channel.setShowBadge(false);
  }

  public static void mute(NotificationChannel channel) {
    // A null sound with null audio attributes leaves the channel silent.
    channel.setSound(null, null);
  }

  public static void disableVibration(NotificationChannel channel) {
    channel.enableVibration(false);
  }

  public static void disableLights(NotificationChannel channel) {
    channel.enableLights(false);
  }

  public static void hideOnLockScreen(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
  }
}
