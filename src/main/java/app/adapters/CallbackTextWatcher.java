/*
 * Passes each change to an EditText's text on to a listener as the field's whole current text,
 * together with the field it came from, so the listener can tell fields apart.
 */
package app.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CallbackTextWatcher implements TextWatcher {

    // === Members ===
	private final EditText editText;
	private final TextEntryListener listener;

    // === Constructor ===
	public CallbackTextWatcher(EditText editText, TextEntryListener listener) {
		this.editText = editText;
        this.listener = listener;
	}

    // === Methods ===
	@Override
	public void afterTextChanged(Editable s) {
		return;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		return;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    // Android calls this during the change, so s already holds the new text; s is the full
	    // text, not only the changed span.
	    listener.onTextEntered( editText, s.toString() );
	}

    // === Embedded Types ===
    public interface TextEntryListener {
        public void onTextEntered(EditText editText, String text);
    }
}
