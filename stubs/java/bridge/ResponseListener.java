// Stand-in for the billing library's response listener: keeps each answer and its completer.
package bridge;

import futures.Completer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.ResponseResult;

public class ResponseListener {
  public final Completer completer;
  /** Every answer as "method: result", in order. */
  public final List<String> answers = Collections.synchronizedList(new ArrayList<>());

  public ResponseListener(Completer completer) {
    this.completer = completer;
  }

  public void onCompleted(ResponseResult result) {
    answers.add("onCompleted: " + result);
  }

  public void onResponse(ResponseResult result) {
    answers.add("onResponse: " + result);
  }

  public void onItemsResponse(ResponseResult result, Object items) {
    answers.add("onItemsResponse: " + result + " " + items);
  }
}
