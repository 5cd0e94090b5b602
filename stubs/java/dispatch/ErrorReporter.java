// Stand-in for the coroutine library's handler of uncaught task errors: logs and keeps each one.
package dispatch;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ErrorReporter {
  public static final List<Throwable> reported = Collections.synchronizedList(new ArrayList<>());

  private ErrorReporter() {}

  public static void report(Throwable error, Object context) {
    reported.add(error);
    Log.e("ErrorReporter", "Uncaught error in " + context, error);
  }
}
