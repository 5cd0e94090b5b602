// Stand-in for the text-processing library's refresh of an EditText once loading succeeded.
package textinit;

import android.text.Editable;
import android.widget.EditText;

public final class EditTextUpdater {
  private EditTextUpdater() {}

  public static void update(EditText editText, int loadState) {
    if (editText == null || loadState != 1) return;
    Editable text = editText.getEditableText();
    int start = editText.getSelectionStart();
    int end = editText.getSelectionEnd();
    editText.setText(text);
    if (start >= 0 && end >= 0) editText.setSelection(start, end);
  }
}
