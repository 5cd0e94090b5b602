// Stand-in for the billing library's immutable result list, with its empty instance.
package com.google.android.gms.internal.play_billing;

public final class z_2 extends s_2 {
  public static final z_2 m = new z_2();

  public z_2(Object... items) {
    super(items);
  }
}
