package compat;

import android.content.Intent;
import android.os.ResultReceiver;

public final class IntentParcelCompat {
  private IntentParcelCompat() {}

  /** The reply receiver that a start, stop or status intent carries; null when it has none. */
  public static ResultReceiver getResultReceiverExtra(Intent intent) {
    return intent.getParcelableExtra("pu.vpn.RESULT_RECEIVER", ResultReceiver.class);
  }
}
