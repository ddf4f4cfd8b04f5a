/*
 * An ImageButton subclass with only the inflation constructor (Context, AttributeSet) and no
 * behaviour of its own.
 */
package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The app's ImageButton, for layouts and casts.
 */
public class ASImageButton extends ImageButton {

    public ASImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
