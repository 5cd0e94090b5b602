// Stand-in for Chromium's ProxyChangeListener: its looper and handler, and the proxy settings.
package org.chromium.net;

import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Handler;
import android.os.Looper;

import app.netchange.ProxyConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyChangeListener {
  public final Looper looper;
  public final Handler handler;
  /** Every setting passed to proxySettingsChanged, in order; null means the setting is unknown. */
  public final List<ProxyConfig> configs = Collections.synchronizedList(new ArrayList<>());

  public ProxyChangeListener(Looper looper) {
    this.looper = looper;
    this.handler = new Handler(looper);
  }

  /** The proxy in the intent's proxy extra, or null when it carries none. */
  @SuppressWarnings("deprecation")
  public static ProxyConfig proxyFromIntent(Intent intent) {
    return ProxyConfig.fromProxyInfo((ProxyInfo) intent.getParcelableExtra(Proxy.EXTRA_PROXY_INFO));
  }

  public void proxySettingsChanged(ProxyConfig config) {
    configs.add(config);
  }
}
