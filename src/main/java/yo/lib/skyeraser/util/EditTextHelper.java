package yo.lib.skyeraser.util;

import android.widget.EditText;

public class EditTextHelper {

    /**
     * Marks the field as required, with its hint as the message.
     */
    public static void showError(EditText editText) {
        editText.setError(editText.getHint());
    }

    public static void clearError(EditText editText) {
        editText.setError(null);
    }
}
