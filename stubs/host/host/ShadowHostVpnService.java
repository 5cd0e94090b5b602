// Host stand-in (Robolectric shadow) for VpnService.protect(int): the platform keeps a protected
// socket out of the tunnel; here it succeeds for any open descriptor of this machine.
package host;

import android.net.VpnService;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {
  @Implementation
  protected boolean protect(int socket) {
    return socket >= 0 && new File("/proc/self/fd/" + socket).exists();
  }
}
