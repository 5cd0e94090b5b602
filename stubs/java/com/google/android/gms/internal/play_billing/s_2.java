// Stand-in for the billing library's immutable list base.
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;

public abstract class s_2 extends AbstractList<Object> {
  private final Object[] items;

  protected s_2(Object... items) {
    this.items = items.clone();
  }

  @Override
  public Object get(int index) {
    return items[index];
  }

  @Override
  public int size() {
    return items.length;
  }
}
