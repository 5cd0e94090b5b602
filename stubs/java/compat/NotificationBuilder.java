// Stand-in for androidx's NotificationCompat.Builder: collects the fields and builds a platform
// Notification from them.
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builds a platform Notification from only its listed fields, then ORs the added flags onto the
 * result; androidx's builder also carries text, actions and extras.
 */
public final class NotificationBuilder {
  private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

  public final Context context;
  public final String channelId;
  public final Notification notification = new Notification();
  public CharSequence contentTitle;
  public boolean showWhen = true;
  public boolean silent;
  public int priority;
  public String category;
  public int visibility;
  public PendingIntent contentIntent;

  public NotificationBuilder(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  public static CharSequence limitCharSequenceLength(CharSequence text) {
    return text != null && text.length() > MAX_CHARSEQUENCE_LENGTH
        ? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH)
        : text;
  }

  public final void addFlag(int flag) {
    notification.flags |= flag;
  }

  public final Notification build() {
    Notification.Builder builder = new Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setShowWhen(showWhen)
        .setPriority(priority)
        .setCategory(category)
        .setVisibility(visibility)
        .setContentIntent(contentIntent);
    if (silent) {
      builder.setSilent(true);
    }
    Notification built = builder.build();
    built.flags |= notification.flags;
    return built;
  }
}
