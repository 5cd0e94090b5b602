// Stand-in for Cronet's version-safe wrapper of a request-status listener.
package org.chromium.net.impl;

public final class VersionSafeCallbacks$UrlRequestStatusListener {}
