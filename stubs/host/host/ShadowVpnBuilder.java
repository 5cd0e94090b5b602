// Host stand-in (Robolectric shadow) for the tun device behind VpnService.Builder: the addresses,
// routes, DNS servers and excluded apps are taken as given, and establish hands out a real
// descriptor of this machine (on /dev/null: it carries no traffic), or null without VPN consent.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  @RealObject private VpnService.Builder builder;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return builder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) {
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return builder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
    try (FileInputStream device = new FileInputStream("/dev/null")) {
      return ParcelFileDescriptor.adoptFd(RawDescriptors.dup(RawDescriptors.intOf(device.getFD())));
    }
  }
}
