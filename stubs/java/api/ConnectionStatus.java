// Stand-in for Play services' connection result; code 0 is success.
package api;

public final class ConnectionStatus {
  public final int code;

  public ConnectionStatus(int code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return "ConnectionStatus{code=" + code + "}";
  }
}
