package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.core.PermissionRequest;

import calls.ChannelCall;

import com.obtetro.gote.MainActivity;
import com.obtetro.gote.PuVpnService;

import handlers.CallHandler;

import results.ResultSink;

/// Channel handler of the background keep-alive: stores the preference that
/// startVpn reads and asks for the notification permission.
public final class BackgroundCallHandler implements CallHandler {
  public final MainActivity activity;

  public BackgroundCallHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onMethodCall(ChannelCall call, ResultSink result) {
    MainActivity activity = this.activity;
    switch (call.method) {
      case "setEnhancedKeepAlive":
        {
          boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
          activity.getSharedPreferences("goute_background", Context.MODE_PRIVATE)
              .edit()
              .putBoolean("enhanced_keep_alive", enabled)
              .apply();
          // A running service takes the new policy at once; a later start reads the preference.
          if (activity.isVpnServiceRunning()) {
            activity.startService(new Intent(activity, PuVpnService.class)
                .setAction("pu.vpn.BACKGROUND_POLICY")
                .putExtra("pu.vpn.BACKGROUND_ENABLED", enabled));
          }
          result.success(null);
          return;
        }
      case "requestNotificationPermission":
        {
          PermissionRequest request = new PermissionRequest(activity, result);
          PermissionRequest waiting = activity.permissionRequest;
          // onRequestPermissionsResult answers request 9201 with the state at that time. While one
          // request waits, another is answered at once rather than left without an answer.
          if ((waiting == null || waiting.result == null)
              && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                  != PackageManager.PERMISSION_GRANTED) {
            activity.permissionRequest = request;
            activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 9201);
            return;
          }
          result.success(request.currentState());
          return;
        }
      default:
        result.notImplemented();
    }
  }
}
