// Stand-in for the billing library's array-backed immutable list, with its empty instance.
package com.google.android.gms.internal.play_billing;

public final class u_2 extends s_2 {
  public static final u_2 j = new u_2();

  public u_2(Object... items) {
    super(items);
  }
}
