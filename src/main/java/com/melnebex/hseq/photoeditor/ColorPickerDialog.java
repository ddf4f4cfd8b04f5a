/*
 * The constructor keeps the listener, and onCreate builds one horizontal row of square buttons,
 * one per entry in COLORS. Tapping a button reports its colour and closes the dialog. The listener
 * is called on every tap, so it must not be null.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Lets the user choose the paint colour from a row of colour swatches. The colour is passed to
 * the listener when a swatch is tapped.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * The order in this array is the order on screen, left to right, so adding or removing a
     * colour here is the only change needed.
     */
    static final int[] COLORS = { Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE };

    private OnColorPickedListener listener;

    public ColorPickerDialog(Context context, OnColorPickedListener listener) {
        super(context);
        setTitle("ColorPickerDialog");
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout row = new LinearLayout(getContext());
        // 48 dp converted to pixels, e.g. 96 px on a screen of density 2.0, so the swatches have
        // the same physical size on every screen.
        int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
        // color is final so each anonymous click listener can capture its own colour value.
        for (final int color : COLORS) {
            Button swatch = new Button(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.OnColorChoosed(color);
                    ColorPickerDialog.this.dismiss();
                }
            });
            row.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }
        setContentView(row);
    }

    public interface OnColorPickedListener {
        public void OnColorChoosed(int color);
    }
}
