// Stand-in for Flutter's FlutterJNI: attachment to the engine and the textures it unregisters.
package io.flutter.embedding.engine;

import java.util.ArrayList;

public class FlutterJNI {
  private boolean attached;
  /** Ids of the textures unregistered, in order. */
  public final ArrayList<Long> unregisteredTextures = new ArrayList<>();

  public void attachToNative() {
    attached = true;
  }

  public void detachFromNativeAndReleaseResources() {
    attached = false;
  }

  public boolean isAttached() {
    return attached;
  }

  public void unregisterTexture(long textureId) {
    if (!attached) throw new IllegalStateException("FlutterJNI is not attached to native");
    unregisteredTextures.add(textureId);
  }
}
