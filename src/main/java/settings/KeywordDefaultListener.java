/*
 * Runs each time the preference dialog binds its EditText, so the single-line mode and end-of-text
 * cursor are applied again on every open.
 */
package settings;

import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

/**
 * 設定の入力欄：1行入力、カーソルは末尾
 */
public final class KeywordDefaultListener implements EditTextPreference.OnBindEditTextListener {

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        editText.setSingleLine();
        editText.setSelection(editText.getText().length());
    }
}
