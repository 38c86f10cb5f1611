/*
 * Shows a dialog where the user picks an integer between a minimum and a maximum by dragging a
 * seek bar, tapping minus and plus buttons, or typing into a text field. The seek bar works on an
 * offset from the minimum, held in mTargetNum. numberselect turns that offset back into mNowVal
 * and writes it into the field, and both the drag path and the button path go through it. Only the
 * set button reports a value: it parses the field, clamps it, passes it to the listener and closes
 * the dialog. The OK button closes without reporting anything.
 */
package com.UI.Input;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltenix.Vertex.R;

/**
 * 选择数字
 */

public class NumberSeekbarDialog extends Dialog {
    Button bn_SubOne, bn_AddOne;
    private String strTitle = null;
    private Activity mContext;
    private SeekBar seekBar_R;//调节数值的滑动条
    private EditText show_color_R;//显示当前数值
    private ImageButton btnOK, btnSET;//关闭窗口 / 确认数值

    private numberSeekbarListener mNumberBarListener;//滑动条监听接口
    private OnNumberChangedListener mListener;
    private TextView tv_Title;
    private int mMinNum;
    private int mMaxNum;
    private int mNowVal;
    private int mTargetNum;

    /**
     * Stores the bounds and the starting value, with the start kept as an offset from the minimum;
     * for example, curVal 25 with minNum 10 gives mTargetNum 15. The context is cast, so it must
     * be an Activity.
     */
    public NumberSeekbarDialog(Context context, int curVal, int minNum, int maxNum, OnNumberChangedListener listener) {
        super(context);
        mContext = (Activity) context;
        mListener = listener;
        mMaxNum = maxNum;
        mMinNum = minNum;
        mNowVal = curVal;
        mTargetNum = curVal - minNum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int dialogWidth;
        int dialogHeight;
        Display mDisplay = getWindow().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        mDisplay.getSize(screenSize);

        // A portrait screen gets a wide dialog of half height, and a landscape screen a
        // half-width, tall one; for example, 1080x1920 gives 918x960.
        if (screenSize.y > screenSize.x) {
            dialogWidth = (int) (screenSize.x * 0.85f);// 定义宽度为全屏的85%
            dialogHeight = (int) (screenSize.y * 0.5f);// 定义高度为全屏的50%
        } else {
            dialogWidth = (int) (screenSize.x * 0.5f);// 定义宽度为全屏的50%
            dialogHeight = (int) (screenSize.y * 0.85f);// 定义高度为全屏的85%
        }

        mNumberBarListener = new numberSeekbarListener();
        // The window throws if requestFeature comes after setContentView, so this order must stay.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View cv = View.inflate(getContext(), R.layout.number1_seekbar_layout, null);
        setContentView(cv);//获取数字选择布局界面
        getWindow().setLayout(dialogWidth, dialogHeight);  //调整dialog背景大小
        seekBar_R = (SeekBar) cv.findViewById(R.id.seekBar_r);//获取滑动条
        show_color_R = (EditText) cv.findViewById(R.id.show_color_r);
        tv_Title = (TextView) cv.findViewById(R.id.tv_title);
        // Applies a title given through setTitle before the dialog was shown; later setTitle calls
        // update the view directly.
        tv_Title.setText(strTitle);

        // The bar runs from 0 to max minus min; for a range of 10..50 that is 0..40, and progress
        // 15 stands for 25.
        seekBar_R.setMax(mMaxNum - mMinNum);
        seekBar_R.setProgress(mTargetNum);//设置初始值
        seekBar_R.setOnSeekBarChangeListener(mNumberBarListener);
        numberselect();

        bn_SubOne = (Button) cv.findViewById(R.id.bn_SubOne);
        bn_SubOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound is checked on the shown value, so at the minimum the tap does nothing.
                // setProgress then moves the bar, and its listener recomputes the value from the
                // same offset.
                if (mNowVal > mMinNum) {
                    mTargetNum--;
                    numberselect();
                    seekBar_R.setProgress(mTargetNum);
                }
            }
        });

        bn_AddOne = (Button) cv.findViewById(R.id.bn_AddOne);
        bn_AddOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNowVal < mMaxNum) {
                    mTargetNum++;
                    numberselect();
                    seekBar_R.setProgress(mTargetNum);
                }
            }
        });

        btnOK = (ImageButton) cv.findViewById(R.id.but_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
            dismiss();
        }
        });

        btnSET = (ImageButton) cv.findViewById(R.id.but_set);
        btnSET.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
            //判断输入是否合理
            int val;
            try {
                // The number is read from the field, so a value typed without touching the bar
                // still counts.
                val = Integer.parseInt(show_color_R.getText().toString(), 10);
            } catch (NumberFormatException e) {
                // Empty or non-numeric text sends nothing and leaves the dialog open.
                return;
            }
            // A parsed number is clamped into [min, max].
            if (val < mMinNum) val = mMinNum;
            else if (val > mMaxNum) val = mMaxNum;

            // The listener must be non-null by now; with a range of 10..50, typing 70 sends 50.
            mListener.numberChanged(val);
            dismiss();
        }
        });
    }

    /**
     * Must run after every change of mTargetNum, or the shown value and mNowVal fall out of step
     * with the bar.
     */
    protected void numberselect() {
        mNowVal = mMinNum + mTargetNum;
        show_color_R.setText("" + mNowVal);
    }

    public String getTitle() {
        return strTitle;
    }

    /**
     * Can be called before or after onCreate; before it, tv_Title is null and the title waits in
     * strTitle.
     */
    public void setTitle(String title) {
        this.strTitle = title;
        if (tv_Title != null) {
            tv_Title.setText(strTitle);
        }
    }

    public OnNumberChangedListener getmListener() {
        return mListener;
    }

    /**
     * Replaces the listener that the set button will call.
     */
    public void setmListener(OnNumberChangedListener mListener) {
        this.mListener = mListener;
    }

    //点击确认按钮时触发事件
    public interface OnNumberChangedListener {
        void numberChanged(int number);
    }

/**
 * Copies the bar's progress into the offset, whether it came from a drag or from setProgress, then
 * refreshes the field.
 */
private class numberSeekbarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBar_r) {
            mTargetNum = progress;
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

}
