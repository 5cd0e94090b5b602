// Stand-in for a listener adapter: holds its target and keeps the results it is given.
package adapters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Slot {
  public final Object target;
  public final List<Object> results = Collections.synchronizedList(new ArrayList<>());

  public Slot(Object target) {
    this.target = target;
  }

  public void onResult(Object result, List<?> items) {
    results.add(result);
  }
}
