// Host stand-in (Robolectric shadow) for ParcelFileDescriptor over a raw descriptor of this
// machine: fromFd duplicates it, adoptFd takes it over, detachFd hands it back.
package host;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowRawParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @RealObject private ParcelFileDescriptor raw;

  @Implementation
  protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
    return new ParcelFileDescriptor(RawDescriptors.wrap(RawDescriptors.dup(fd)));
  }

  @Implementation
  protected static ParcelFileDescriptor adoptFd(int fd) {
    return new ParcelFileDescriptor(RawDescriptors.wrap(fd));
  }

  @Implementation
  protected int detachFd() {
    return RawDescriptors.detach(raw.getFileDescriptor());
  }
}
