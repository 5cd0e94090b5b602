// Stand-in for Cronet's version-safe callback wrappers: the request-status listener's.
package org.chromium.net.impl;

public final class VersionSafeCallbacks {
  private VersionSafeCallbacks() {}

  public static final class UrlRequestStatusListener {}
}
