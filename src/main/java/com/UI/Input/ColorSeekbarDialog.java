/*
 * Builds a titleless dialog from one of two layouts: three seek bars for red, green and blue, or
 * two for red and blue. Each bar runs from 0 to the alpha of the starting colour. A number next to
 * each bar follows its progress. Set reports a colour with that same alpha and the bars' values;
 * green is 0 in the two-bar layout.
 */
package com.UI.Input;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltenix.Vertex.R;

/**
 * Dialog with three seek bars (R, G, B) or two (R and B), each from 0 to the maximum carried in
 * the colour's alpha. Set hands the colour on through OnColorChangedListener.
 */
public class ColorSeekbarDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;
    private int mBars;
    private int mMax;
    private SeekBar seekBar_R;
    private SeekBar seekBar_G;
    private SeekBar seekBar_B;

    /**
     * Any bars value other than 3 selects the two-bar layout and leaves seekBar_G null.
     */
    public ColorSeekbarDialog(Context context, int color, int bars, OnColorChangedListener listener) {
        super(context);
        mListener = listener;
        mBars = bars;
        // The alpha is used as both the bars' range and the alpha of the result. For example,
        // 0x64FF0000 gives a max of 100, so a red of 255 shows as 100.
        mMax = Color.alpha(color);
        // A window feature must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(bars == 3 ? R.layout.color_rgb_seekbar_layout : R.layout.color_yw_seekbar_layout);
        // The content is set in the constructor, so these lookups work before onCreate.
        seekBar_R = initBar(R.id.seekBar_r, R.id.show_color_r, Color.red(color));
        seekBar_B = initBar(R.id.seekBar_b, R.id.show_color_b, Color.blue(color));
        if (bars == 3) {
            seekBar_G = initBar(R.id.seekBar_g, R.id.show_color_g, Color.green(color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OK closes without reporting anything, so it acts as cancel.
        findViewById(R.id.but_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.but_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int g = (mBars == 3) ? seekBar_G.getProgress() : 0;
                // Every component the bars give is at most mMax.
                mListener.colorChanged(Color.argb(mMax, seekBar_R.getProgress(), g, seekBar_B.getProgress()));
                dismiss();
            }
        });
    }

    private SeekBar initBar(int barId, int textId, int value) {
        SeekBar bar = findViewById(barId);
        final TextView text = findViewById(textId);
        // The max is set before the progress because SeekBar clamps progress to the current max,
        // which defaults to 100.
        bar.setMax(mMax);
        bar.setProgress(value);
        text.setText(String.format("%d", value));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text.setText(String.format("%d", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }
}
