/*
 * Shows a dialog with three seek bars, each picking an integer in a min..max range, and reports
 * the three values through a listener when the set button is pressed. The seek bars work in offset
 * units. The constructor subtracts minNum from each starting value, each bar's maximum is maxNum -
 * minNum, and minNum is added back both for the text labels and for the listener. A shared
 * listener updates the matching offset field on every progress change and refreshes all three
 * labels.
 */
package com.UI.Input;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltenix.Vertex.R;

public class Number3SeekbarDialog extends  Dialog {

    Context context;

    private OnNumberChangedListener mListener;

    private ImageButton btnOK;
    private ImageButton btnSET;

    private numberSeekbarListener mNumberBarListener;

    private SeekBar seekBar_R;
    private SeekBar seekBar_G;
    private SeekBar seekBar_B;

    private TextView show_color_R;
    private TextView show_color_G;
    private TextView show_color_B;

    private String title;
    private int mTargetNum1;
    private int mTargetNum2;
    private int mTargetNum3;

    private int mMinNum;
    private int mMaxNum;

    public interface OnNumberChangedListener{
        void numberChanged(int targetNum1, int targetNum2, int targetNum3);
    }

    /**
     * Stores offsets, e.g. min 10 and target 25 give offset 15, which becomes the bar's progress;
     * the views themselves are built only in onCreate.
     */
    public Number3SeekbarDialog(Context context, int targetNum1, int targetNum2, int targetNum3, int minNum, int maxNum, OnNumberChangedListener listener) {
        super(context);
        this.context = context;
        this.mListener = listener;
        this.mMaxNum = maxNum;
        this.mMinNum = minNum;

        mTargetNum1 = targetNum1 - minNum;
        mTargetNum2 = targetNum2 - minNum;
        mTargetNum3 = targetNum3 - minNum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizes the content to 85% of the display width and 55% of its height, e.g. a 1080x1920
        // display gives a minimum of 918x1056.
        Display display = getWindow().getWindowManager().getDefaultDisplay();

        // Must precede setContentView below, or the window rejects the feature request.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Point size = new Point();
        display.getSize(size);
        int width = (int) (size.x * 0.85f);
        int height = (int) (size.y * 0.55f);

        //利用回调接口，这里面赋值进行更新
        mNumberBarListener = new numberSeekbarListener();

        View view = getLayoutInflater().inflate(R.layout.color_rgb_seekbar_layout, null);

        seekBar_R = view.findViewById(R.id.seekBar_r);
        show_color_R = view.findViewById(R.id.show_color_r);
        // Progress runs from 0 to max-min, e.g. min 10 and max 20 give positions 0..10.
        seekBar_R.setMax(mMaxNum - mMinNum);
        seekBar_R.setProgress(mTargetNum1);
        seekBar_R.setOnSeekBarChangeListener(mNumberBarListener);

        seekBar_G = view.findViewById(R.id.seekBar_g);
        show_color_G = view.findViewById(R.id.show_color_g);
        seekBar_G.setMax(mMaxNum - mMinNum);
        seekBar_G.setProgress(mTargetNum2);
        seekBar_G.setOnSeekBarChangeListener(mNumberBarListener);

        seekBar_B = view.findViewById(R.id.seekBar_b);
        show_color_B = view.findViewById(R.id.show_color_b);
        seekBar_B.setMax(mMaxNum - mMinNum);
        seekBar_B.setProgress(mTargetNum3);
        seekBar_B.setOnSeekBarChangeListener(mNumberBarListener);

        view.setMinimumWidth(width);
        view.setMinimumHeight(height);

        setContentView(view);

        // The labels are filled here once, because setProgress ran before the listener was
        // attached and so produced no change callback.
        numberselect();

        btnOK = view.findViewById(R.id.but_ok);
        // The OK button closes the dialog without notifying the listener.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSET = view.findViewById(R.id.but_set);
        btnSET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts offsets back to real values, e.g. offset 15 with min 10 reports 25.
                mListener.numberChanged(mMinNum+mTargetNum1,mMinNum+mTargetNum2,mMinNum+mTargetNum3);
                dismiss();
            }
        });
    }

    //number设置为数字选择后，显示其数值的值的显示
    protected void numberselect(){
        // The labels show the real value, i.e. minimum plus bar progress, not the raw progress.
        show_color_R.setText(String.format("%d", mMinNum+mTargetNum1));
        show_color_G.setText(String.format("%d", mMinNum+mTargetNum2));
        show_color_B.setText(String.format("%d", mMinNum+mTargetNum3));
    }

    /**
     * One instance serves all three bars and tells them apart by view id.
     */
    private class numberSeekbarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();

            if (id == R.id.seekBar_r) {
                // progress is already an offset in 0..(max-min), matching how the fields are
                // stored.
                mTargetNum1 = progress;
            } else if (id == R.id.seekBar_g) {
                mTargetNum2 = progress;
            } else if (id == R.id.seekBar_b) {
                mTargetNum3 = progress;
            }

            numberselect();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public String getTitle(){
        return title;
    }
    /**
     * The title is kept in a field as well as passed to the dialog, because getTitle returns this
     * field.
     */
    public void setTitle(String name){
        title=name;
        super.setTitle(name);
    }

    public OnNumberChangedListener getmListener() {
        return mListener;
    }

    /**
     * A replaced listener takes effect at the next set press, since the button reads mListener at
     * click time.
     */
    public void setmListener(OnNumberChangedListener mListener) {
        this.mListener = mListener;
    }
}
