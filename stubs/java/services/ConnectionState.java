// Stand-in for Play services' per-API connection state: client, manager, key, account and scopes.
package services;

import auth.Accessor;

import client.ApiKey;
import client.ApiManager;

import com.google.android.gms.common.internal.a_2;

import java.util.Set;

/**
 * Only stores the five values it is given; connected starts false and nothing here sets it.
 */
public class ConnectionState {
  public final a_2 client;
  public final ApiManager manager;
  public final ApiKey apiKey;
  public final Accessor accessor;
  public final Set<Object> scopes;
  public boolean connected;

  public ConnectionState(
      a_2 client, ApiManager manager, ApiKey apiKey, Accessor accessor, Set<Object> scopes) {
    this.client = client;
    this.manager = manager;
    this.apiKey = apiKey;
    this.accessor = accessor;
    this.scopes = scopes;
  }
}
