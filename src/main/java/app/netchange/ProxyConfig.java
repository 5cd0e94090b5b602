package app.netchange;

import android.net.ProxyInfo;
import android.net.Uri;

import java.util.Arrays;

/** A proxy setting: host, port, bypassing hosts and PAC URL; "" and no entries when unset. */
public final class ProxyConfig {
  public static final ProxyConfig NONE = new ProxyConfig("", 0, new String[0], "");

  public final String host;
  public final int port;
  public final String[] bypassList;
  public final String pacUrl;

  public ProxyConfig(
      final String host, final int port, final String[] bypassList, final String pacUrl) {
    this.host = host == null ? "" : host;
    this.port = port;
    this.bypassList = bypassList == null ? new String[0] : bypassList;
    this.pacUrl = pacUrl == null ? "" : pacUrl;
  }

  /** Null for no proxy info; otherwise its fields, with an empty PAC URL read as none. */
  public static ProxyConfig fromProxyInfo(final ProxyInfo info) {
    if (info == null) return null;
    final Uri pac = info.getPacFileUrl();
    final String pacUrl = pac == null || Uri.EMPTY.equals(pac) ? "" : pac.toString();
    return new ProxyConfig(info.getHost(), info.getPort(), info.getExclusionList(), pacUrl);
  }

  @Override
  public final String toString() {
    return "ProxyConfig{host="
        + host
        + ", port="
        + port
        + ", bypassList="
        + Arrays.toString(bypassList)
        + ", pacUrl="
        + pacUrl
        + "}";
  }
}
