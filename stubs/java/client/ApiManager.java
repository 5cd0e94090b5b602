// Stand-in for Play services' API manager: the open connection of each API.
package client;

import java.util.concurrent.ConcurrentHashMap;

public class ApiManager {
  public final ConcurrentHashMap<ApiKey, ClientConnection> connections = new ConcurrentHashMap<>();
}
