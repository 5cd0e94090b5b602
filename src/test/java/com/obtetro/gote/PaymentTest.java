/*
 * Tests the payment channel's open method. It answers true and starts an ACTION_VIEW activity for
 * the link, aimed at a fixed package per method, only for a link that method accepts. It answers
 * false and starts nothing for other hosts, unknown methods, a missing url or an app that cannot
 * be resolved. open returns Reply.value, and assertOpened takes the next started activity from the
 * shadow.
 */
package com.obtetro.gote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5: channel pu.vpn/payment, method open. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
  private final AppLauncher host = new AppLauncher().boot();

  private Object open(String method, String url) throws Exception {
    Map<String, Object> args = new HashMap<>();
    args.put("method", method);
    // The url key is left out entirely, not set to null, to test a missing argument.
    if (url != null) args.put("url", url);
    return host.call("pu.vpn/payment", "open", args).value;
  }

  private void assertOpened(String url, String pkg) {
    Intent intent = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse(url), intent.getData());
    assertEquals(pkg, intent.getPackage());
  }

  @Test
  public void opensAlipayAndWechatLinksInTheirApp() throws Exception {
    String alipay = "alipays://platformapi/startapp?appId=20000067";
    assertEquals(true, open("alipay", alipay));
    assertOpened(alipay, "com.eg.android.AlipayGphone");
    String wechat = "https://weixin.qq.com/pay?id=1";
    assertEquals(true, open("wxpay", wechat));
    assertOpened(wechat, "com.tencent.mm");
  }

  @Test
  public void refusesOtherLinksMethodsAndMissingApps() throws Exception {
    // A host that only contains the accepted domain name, and a link with user info before the
    // host, must both be refused.
    assertEquals(false, open("alipay", "https://evilalipay.com/pay"));
    assertEquals(false, open("alipay", "https://user@alipay.com/pay"));
    assertEquals(false, open("paypal", "alipays://platformapi/startapp"));
    assertEquals(false, open("wxpay", null));
    assertNull(shadowOf(host.app).getNextStartedActivity());
    // From here, starting an activity that no installed app resolves fails, as it does on a device
    // without the app.
    shadowOf(host.app).checkActivities(true);
    assertEquals(false, open("alipay", "alipays://platformapi/startapp"));
    assertNull(shadowOf(host.app).getNextStartedActivity());
    // Any method other than open is answered notImplemented.
    assertEquals("notImplemented", host.call("pu.vpn/payment", "close", null).text);
  }
}
