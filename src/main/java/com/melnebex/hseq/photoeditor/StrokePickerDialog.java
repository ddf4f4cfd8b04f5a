/*
 * Dialog that lets the user pick a stroke width on a SeekBar and reports it through
 * OnStrokePickedListener; ok reports the width and closes, cancel only closes.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import no.melnebex.hseq.steconfer.R;

public class StrokePickerDialog extends Dialog {
    private OnStrokePickedListener listener;
    private int currentStroke;

    public StrokePickerDialog(Context context, OnStrokePickedListener listener, int currentStroke) {
        super(context);
        setTitle("StrokePickerDialog");
        this.listener = listener;
        this.currentStroke = currentStroke;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerpaint_stroke_dialog);

        final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Opens at the width passed in, e.g. width 5 maps to progress 0 and width 10 to progress
        // 25.
        seekBar.setProgress(getPercentageFromStrokeWidth(currentStroke));

        Button ok = (Button) findViewById(com.lai.library.R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnStrokeChoosed(getStrokeWidthFromPercentage(seekBar.getProgress()));
                StrokePickerDialog.this.dismiss();
            }
        });
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrokePickerDialog.this.dismiss();
            }
        });
    }

    /**
     * Each 5 units of progress add 1 to the width, starting from 5, e.g. progress 37 gives 37/5 =
     * 7, so width 12; integer division drops the remainder.
     */
    private int getStrokeWidthFromPercentage(int percentage) {
        // one step every 5%
        int sliderStep = percentage/5;
        // the smallest stroke width is 5
        return sliderStep + 5;
    }

    private int getPercentageFromStrokeWidth(int strokeWidth) {
        // Inverse of the step above: width 12 gives (12-5)*5 = 35, which maps back to 12, so a
        // round trip keeps the width.
        return (strokeWidth -5) * 5;
    }

    public interface OnStrokePickedListener {
        public void OnStrokeChoosed(int width);
    }
}
