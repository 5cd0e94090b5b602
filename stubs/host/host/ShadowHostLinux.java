// Host stand-in (Robolectric shadow) for the sockets behind android.system.Os: socket, connect,
// getpeername and close act on real sockets of this machine, and dispatchSocketEvents does the
// looper's part of telling a connecting socket's listener that it may write.
package host;

import android.os.Looper;
import android.os.MessageQueue;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.SparseArray;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {
  private static final Map<FileDescriptor, NetworkChannel> channels = new ConcurrentHashMap<>();

  /**
   * Unlike Linux, a domain other than AF_INET6 gives an IPv4 socket, protocol is ignored, and any
   * open failure is reported as EMFILE rather than with its own errno.
   */
  @Implementation
  protected FileDescriptor socket(int domain, int type, int protocol) throws ErrnoException {
    StandardProtocolFamily family =
        domain == OsConstants.AF_INET6 ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET;
    try {
      NetworkChannel channel;
      if ((type & OsConstants.SOCK_DGRAM) != 0) {
        channel = DatagramChannel.open(family);
      } else {
        SocketChannel socket = SocketChannel.open(family);
        socket.configureBlocking((type & OsConstants.SOCK_NONBLOCK) == 0);
        channel = socket;
      }
      FileDescriptor fd = ReflectionHelpers.callInstanceMethod(channel, "getFD");
      channels.put(fd, channel);
      return fd;
    } catch (IOException e) {
      throw new ErrnoException("socket", OsConstants.EMFILE, e);
    }
  }

  /**
   * Any I/O failure is reported as ECONNREFUSED here, where Linux gives the failure's own errno.
   */
  @Implementation
  protected void connect(FileDescriptor fd, InetAddress address, int port) throws ErrnoException {
    SocketChannel channel = (SocketChannel) channels.get(fd);
    try {
      if (!channel.connect(new InetSocketAddress(address, port))) {
        throw new ErrnoException("connect", OsConstants.EINPROGRESS);
      }
    } catch (IOException e) {
      throw new ErrnoException("connect", OsConstants.ECONNREFUSED, e);
    }
  }

  /**
   * Unlike Linux getpeername, this calls finishConnect, so it also completes a pending nonblocking
   * connect. A refused connect shows as ECONNREFUSED and other failures as ENOTCONN.
   */
  @Implementation
  protected SocketAddress getpeername(FileDescriptor fd) throws ErrnoException {
    SocketChannel channel = (SocketChannel) channels.get(fd);
    try {
      if (channel == null || !channel.finishConnect()) {
        throw new ErrnoException("getpeername", OsConstants.ENOTCONN);
      }
      return channel.getRemoteAddress();
    } catch (ConnectException e) {
      throw new ErrnoException("getpeername", OsConstants.ECONNREFUSED, e);
    } catch (IOException e) {
      throw new ErrnoException("getpeername", OsConstants.ENOTCONN, e);
    }
  }

  @Implementation
  protected void close(FileDescriptor fd) throws ErrnoException {
    closeDescriptor(fd);
  }

  /** Closes a socket of the table, or else the raw descriptor. */
  public static void closeDescriptor(FileDescriptor fd) throws ErrnoException {
    NetworkChannel channel = channels.remove(fd);
    try {
      if (channel != null) {
        channel.close();
      } else {
        RawDescriptors.close(fd);
      }
    } catch (IOException e) {
      throw new ErrnoException("close", OsConstants.EBADF, e);
    }
  }

  /** Whether the socket is still open: closed ones leave the table. */
  public static boolean isOpen(FileDescriptor fd) {
    return channels.containsKey(fd);
  }

  /**
   * The looper's part: each descriptor listener of the queue whose socket finished connecting (or
   * failed to) is called with EVENT_OUTPUT.
   */
  public static void dispatchSocketEvents(Looper looper) throws Exception {
    MessageQueue queue = looper.getQueue();
    SparseArray<?> records = ReflectionHelpers.getField(queue, "mFileDescriptorRecords");
    if (records == null) return;
    for (int i = records.size() - 1; i >= 0; i--) {
      FileDescriptor fd = ReflectionHelpers.getField(records.valueAt(i), "mDescriptor");
      if (channels.get(fd) instanceof SocketChannel socket && connectFinished(socket)) {
        ReflectionHelpers.callInstanceMethod(queue, "dispatchEvents",
            ClassParameter.from(int.class, records.keyAt(i)),
            ClassParameter.from(int.class, MessageQueue.OnFileDescriptorEventListener.EVENT_OUTPUT));
      }
    }
  }

  private static boolean connectFinished(SocketChannel channel) throws IOException {
    if (!channel.isConnectionPending()) return channel.isConnected();
    try (Selector selector = Selector.open()) {
      channel.register(selector, SelectionKey.OP_CONNECT);
      return selector.selectNow() > 0;
    }
  }
}
