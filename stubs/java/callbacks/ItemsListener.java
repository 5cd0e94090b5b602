// Stand-in for the billing library's listener of queried items.
package callbacks;

import bridge.ItemsResult;

import services.ResponseResult;

public interface ItemsListener {
  void onItems(ResponseResult result, ItemsResult items);
}
