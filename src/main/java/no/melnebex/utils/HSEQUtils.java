/*
 * Two unrelated helpers: one escapes text so it can be put between quotes in hand-built JSON, and
 * the other brings up the soft keyboard on a given field.
 */
package no.melnebex.utils;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * JSON text escaping and keyboard helpers.
 */
public class HSEQUtils {

    /**
     * Escapes text for use inside a JSON string literal (the quotes are not added). Quotes,
     * backslashes and control characters are escaped; null gives "".
     */
    public static String string2Json(String s) {
        if (s == null) {
            return "";
        }
        // The sixteen spare chars leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Focuses the field and asks the window to show the soft keyboard.
     */
    public static void showSoftInputFromWindow(Activity activity, EditText editText) {
        // The field must be able to take focus, and must take it, before the window's
        // visible-keyboard mode is set, so that the keyboard which appears types into this field.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
