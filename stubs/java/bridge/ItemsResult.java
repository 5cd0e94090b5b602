// Stand-in for the billing library's items answer: two item lists and a state.
package bridge;

import com.google.android.gms.internal.play_billing.z_2;

public final class ItemsResult {
  public static final ItemsResult DEFAULT = new ItemsResult(z_2.m, 0, z_2.m);

  public final z_2 items;
  public final int state;
  public final z_2 unfetched;

  public ItemsResult(z_2 items, int state, z_2 unfetched) {
    this.items = items;
    this.state = state;
    this.unfetched = unfetched;
  }
}
