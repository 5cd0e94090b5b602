// Stand-in for Play services' connection callbacks: keeps the last suspension and failure.
package client;

import api.ConnectionStatus;

public class ClientConnection {
  /** The last suspension cause, or -1. */
  public int suspendedCause = -1;
  /** The last failure, or null. */
  public ConnectionStatus failure;

  public void onSuspended(int cause) {
    suspendedCause = cause;
  }

  public void onConnectionFailed(ConnectionStatus status, Exception cause) {
    failure = status;
  }
}
