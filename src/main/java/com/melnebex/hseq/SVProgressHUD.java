/*
 * Keeps at most one Dialog per Context in a weak map: show closes the box already registered for
 * that Context before it builds and registers the new one, and dismiss removes the entry. With
 * weak keys, a Context that nothing else holds does not stay in the map.
 */
package com.melnebex.hseq;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * A small heads-up box over the screen: a spinner while something runs (PROGRESS), or a message
 * that closes itself after a while (SUCCESS). One box per screen at a time.
 */
public class SVProgressHUD {

    public enum Style { PROGRESS, SUCCESS }

    /**
     * Weak keys: an entry goes away once its Context is collected.
     */
    private static final WeakHashMap<Context, Dialog> shown = new WeakHashMap<Context, Dialog>();

    public static void showInView(Context context, Style style, String message) {
        show(context, style, message, true);
    }

    /** Shows the message without the spinner and closes it after the given milliseconds. */
    public static void showInViewWithoutIndicator(Context context, Style style, String message, float durationMs) {
        show(context, style, message, false);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss(context);
            }
        }, (long) durationMs);
    }

    public static void dismiss(Context context) {
        // Removed first, so a second dismiss is a no-op. A box the user already closed is skipped
        // by the isShowing check.
        Dialog dialog = shown.remove(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static void show(Context context, Style style, String message, boolean indicator) {
        dismiss(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so the padding varies with screen density.
        box.setPadding(40, 40, 40, 40);
        // Only PROGRESS with the indicator flag gets a spinner; SUCCESS never does.
        if (indicator && style == Style.PROGRESS) {
            box.addView(new ProgressBar(context));
        }
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            box.addView(text);
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        // A PROGRESS box ignores taps outside it; a SUCCESS box closes on them.
        dialog.setCanceledOnTouchOutside(style != Style.PROGRESS);
        dialog.show();
        shown.put(context, dialog);
    }
}
