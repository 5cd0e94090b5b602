// Stand-in for the font loader's callback.
package font;

import android.graphics.Typeface;

public interface FontCallback {
  void onFontRetrieved(Typeface typeface);
}
