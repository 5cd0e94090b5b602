// Host stand-in: raw descriptors of this machine (dup, close, wrap as FileDescriptor), which the
// Android host's ParcelFileDescriptor and tun device use.
package host;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public final class RawDescriptors {
  private RawDescriptors() {}

  public static FileDescriptor wrap(int fd) {
    FileDescriptor descriptor = new FileDescriptor();
    call("sun.nio.ch.IOUtil", "setfdVal", descriptor, fd);
    return descriptor;
  }

  public static int intOf(FileDescriptor fd) {
    return (Integer) call("sun.nio.ch.IOUtil", "fdVal", fd);
  }

  public static int dup(int fd) throws IOException {
    try {
      return (Integer) call("sun.nio.fs.UnixNativeDispatcher", "dup", fd);
    } catch (IllegalStateException e) {
      throw new IOException("dup " + fd, e.getCause());
    }
  }

  /** Takes the descriptor out of the FileDescriptor, which is left closed. */
  public static int detach(FileDescriptor fd) {
    int raw = intOf(fd);
    call("sun.nio.ch.IOUtil", "setfdVal", fd, -1);
    return raw;
  }

  public static void close(FileDescriptor fd) {
    int raw = detach(fd);
    if (raw >= 0) call("sun.nio.fs.UnixNativeDispatcher", "close", raw);
  }

  private static Object call(String className, String name, Object... arguments) {
    try {
      for (Method method : Class.forName(className).getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
          method.setAccessible(true);
          return method.invoke(null, arguments);
        }
      }
      throw new NoSuchMethodException(className + "." + name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
