// Small replacement written for this app, because lai ButtonStyle is not served by any registry.
package com.lai.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a rounded background in a "normal" colour that darkens while pressed. The colour
 * is given as a colour resource id or as a "#rrggbb" string.
 */
public class ButtonStyle extends Button {

    public ButtonStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Uses the colour of a colour resource (e.g. R.color.grey) as the normal colour. */
    public void setNormalColor(int colorResId) {
        applyColor(getContext().getColor(colorResId));
    }

    /** Uses a colour string such as "#E30613" as the normal colour. */
    public void setNormalColor(String color) {
        applyColor(Color.parseColor(color));
    }

    private void applyColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        int pressed = Color.HSVToColor(Color.alpha(color), hsv);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, rounded(pressed));
        background.addState(new int[]{}, rounded(color));
        setBackground(background);
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        d.setColor(color);
        return d;
    }
}
