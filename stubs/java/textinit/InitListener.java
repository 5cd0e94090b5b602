// Stand-in for the text-processing library's init listener: the EditText it updates, held weakly.
package textinit;

import android.widget.EditText;

import java.lang.ref.WeakReference;

public class InitListener {
  public final WeakReference<EditText> editTextRef;

  public InitListener(EditText editText) {
    this.editTextRef = new WeakReference<>(editText);
  }
}
