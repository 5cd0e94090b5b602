// Host stand-in (Robolectric shadow): android.system.Os.close really closes, where Robolectric's
// own BlockGuardOs shadow drops the call.
package host;

import android.system.ErrnoException;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowHostBlockGuardOs extends ShadowBlockGuardOs {
  @Override
  @Implementation
  protected void close(FileDescriptor fd) throws ErrnoException {
    ShadowHostLinux.closeDescriptor(fd);
  }
}
