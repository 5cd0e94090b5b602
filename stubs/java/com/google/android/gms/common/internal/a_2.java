// Stand-in for Play services' API client: sign-in, scopes, remote service and disconnect.
package com.google.android.gms.common.internal;

import auth.Accessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class a_2 {
  private final boolean signInRequired;
  /** The scopes the client asks for by default. */
  public final Set<Object> w;
  /** The account and scopes the service was last requested with; null scopes when not asked. */
  public Accessor serviceAccessor;
  public Set<?> serviceScopes;
  /** Why the client was last disconnected, or null. */
  public String disconnectReason;

  public a_2(boolean signInRequired, Set<Object> defaultScopes) {
    this.signInRequired = signInRequired;
    this.w = Collections.unmodifiableSet(new HashSet<>(defaultScopes));
  }

  public boolean l() {
    return signInRequired;
  }

  /** Asks for the remote service for an account (null for none) and the given scopes. */
  public void f(Accessor accessor, Set<?> scopes) {
    serviceAccessor = accessor;
    serviceScopes = scopes;
    disconnectReason = null;
  }

  public void b(String reason) {
    disconnectReason = reason;
    serviceScopes = null;
  }
}
