package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that dims while pressed.
 */
public class ASImageButton extends ImageButton {

    public ASImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
