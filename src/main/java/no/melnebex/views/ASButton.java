/*
 * A Button subclass with only the inflation constructor (Context, AttributeSet) and no behaviour
 * added.
 */
package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's Button, for layouts and casts.
 */
public class ASButton extends Button {

    public ASButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
