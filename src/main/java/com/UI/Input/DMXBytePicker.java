/*
 * Shows a centered dialog with four scrolling wheels for the R, G, B and brightness channels of a
 * DMX512 byte order, and reports the choice as a string. The constructor reads the default string,
 * then initView builds the dialog and looks up the wheels, and initData fills them and moves each
 * one to its default. As the user scrolls, onSelect copies each wheel's label into one of four
 * string fields. The Set button joins those fields with underscores and passes the result to the
 * callback. The public setters, show and onDestroy all act on the dialog that the constructor
 * created.
 */
package com.UI.Input;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.daltenix.Vertex.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DMXBytePicker implements View.OnClickListener, PickerView.OnSelectListener {

    public interface Callback {
        void onPickerSelected(String str);//返回选择结果
    }

    /**
     * Stays false when the constructor returns early because the context or callback is null, so
     * canShow blocks show and every setter.
     */
    private boolean mCanDialogShow;//标识dialog是否可以显示

    /**
     * Each list gets "N" at index 0 and then "0" up to max-1, so it holds max+1 entries; for
     * example, max 3 gives N,0,1,2.
     */
    private List<String> mList_Number1 = new ArrayList<>();
    private List<String> mList_Number2 = new ArrayList<>();
    private List<String> mList_Number3 = new ArrayList<>();
    private List<String> mList_Number4 = new ArrayList<>();
    /**
     * The pattern "0" writes an integer with no padding, so a label such as "7" parses back with
     * Integer.parseInt.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0");

    private Context mContext;
    private Callback mCallback;
    /**
     * These hold the current label text of each wheel, "N" or decimal digits, exactly as the
     * callback result will carry it.
     */
    private String mNumber1;
    private String mNumber2;
    private String mNumber3;
    private String mNumber4;
    /**
     * If this is zero or negative, the loop in initData adds nothing and each wheel offers only
     * "N".
     */
    private int mMax;
    private Dialog mPickerDialog;
    private PickerView mPv_Number1;
    private PickerView mPv_Number2;
    private PickerView mPv_Number3;
    private PickerView mPv_Number4;

    /**
     * strDefault must split on "_" into at least four parts, for example "N_0_1_2"; with fewer
     * parts the array access throws ArrayIndexOutOfBoundsException. initView has to run before
     * initData, because initData fills the wheels that initView looks up.
     */
    public DMXBytePicker(Context context, Callback callback, String strDefault, int max) {
        if (null == context || null == callback) {
            mCanDialogShow = false;
            return;
        }
        mContext = context;
        mCallback = callback;
        mMax = max;
        //默认选中值
        String[] strs = strDefault.split("_");
        mNumber1 = strs[0];
        mNumber2 = strs[1];
        mNumber3 = strs[2];
        mNumber4 = strs[3];
        initView();
        initData();
        mCanDialogShow = true;
    }

    private void initView() {
        mPickerDialog = new Dialog(mContext, R.style.midienp_picker_dialog);
        mPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPickerDialog.setContentView(R.layout.dialog_midienpspeed_picker);
        Window window = mPickerDialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
        mPickerDialog.findViewById(R.id.but_cancel).setOnClickListener(this);
        mPickerDialog.findViewById(R.id.but_set).setOnClickListener(this);
        // The wheels are found by the ids tick, attackon, attackoff and decay, and onSelect tells
        // them apart by those same ids, so the two must stay in step.
        mPv_Number1 = (PickerView) mPickerDialog.findViewById(R.id.tick);
        mPv_Number1.setOnSelectListener(this);
        mPv_Number2 = (PickerView) mPickerDialog.findViewById(R.id.attackon);
        mPv_Number2.setOnSelectListener(this);
        mPv_Number3 = (PickerView) mPickerDialog.findViewById(R.id.attackoff);
        mPv_Number3.setOnSelectListener(this);
        mPv_Number4 = (PickerView) mPickerDialog.findViewById(R.id.decay);
        mPv_Number4.setOnSelectListener(this);
        TextView textView = (TextView) mPickerDialog.findViewById(R.id.tv_title);
        textView.setText("DMX512 byte order");
        textView = (TextView) mPickerDialog.findViewById(R.id.tv_tick);
        textView.setText("R channel");
        textView = (TextView) mPickerDialog.findViewById(R.id.tv_attackon);
        textView.setText("G channel");
        textView = (TextView) mPickerDialog.findViewById(R.id.tv_attackoff);
        textView.setText("B channel");
        textView = (TextView) mPickerDialog.findViewById(R.id.tv_decay);
        textView.setText("Brightness channel");
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog. Set sends the four fields, for example "0_1_2_N", and
        // only then dismisses. The isShowing check skips dismiss when the dialog is already
        // hidden.
        int id = v.getId();
        if (id == R.id.but_cancel) {
            if (null == mPickerDialog || !mPickerDialog.isShowing()) {
                return;
            }
            mPickerDialog.dismiss();
        } else if (id == R.id.but_set) {
            //回调选择结果
            if (null != mCallback) {
                mCallback.onPickerSelected(String.format("%s_%s_%s_%s", mNumber1, mNumber2, mNumber3, mNumber4));
            }
            if (null == mPickerDialog || !mPickerDialog.isShowing()) {
                return;
            }
            mPickerDialog.dismiss();
        }
    }

    @Override
    public void onSelect(View view, String text, int Position) {
        // The label text is stored instead of Position, so the result carries "N" or the number
        // itself and not its shifted index.
        if (null == view || TextUtils.isEmpty(text)) {
            return;
        }
        int id = view.getId();
        if (id == R.id.tick) {
            mNumber1 = text;
        }else if (id == R.id.attackon) {
            mNumber2 = text;
        }else if (id == R.id.attackoff) {
            mNumber3 = text;
        }else if (id == R.id.decay) {
            mNumber4 = text;
        }
    }

    private void initData() {
        mList_Number1.add("N");
        mList_Number2.add("N");
        mList_Number3.add("N");
        mList_Number4.add("N");
        for (int i = 0; i < mMax; i++) {
            mList_Number1.add(mDecimalFormat.format(i));
            mList_Number2.add(mDecimalFormat.format(i));
            mList_Number3.add(mDecimalFormat.format(i));
            mList_Number4.add(mDecimalFormat.format(i));
        }
        // "N" occupies index 0, so numeric values are shifted by one
        int selectedIndex1;
        if(mNumber1.equals("N")){
            selectedIndex1 = 0;
        }else {
            // For example, "3" gives index 4 in the list N,0,1,2,3. Any part other than "N" that
            // is not a decimal integer throws NumberFormatException here.
            selectedIndex1 = Integer.parseInt(mNumber1,10) + 1;
        }
        // The list is set before the selection, so the index refers to the list just built.
        mPv_Number1.setDataList(mList_Number1);
        mPv_Number1.setSelected(selectedIndex1);
        mPv_Number1.setCanScroll(true);
        int selectedIndex2;
        if(mNumber2.equals("N")){
            selectedIndex2 = 0;
        }else {
            selectedIndex2 = Integer.parseInt(mNumber2,10) + 1;
        }
        mPv_Number2.setDataList(mList_Number2);
        mPv_Number2.setSelected(selectedIndex2);
        mPv_Number2.setCanScroll(true);
        int selectedIndex3;
        if(mNumber3.equals("N")){
            selectedIndex3 = 0;
        }else {
            selectedIndex3 = Integer.parseInt(mNumber3,10) + 1;
        }
        mPv_Number3.setDataList(mList_Number3);
        mPv_Number3.setSelected(selectedIndex3);
        mPv_Number3.setCanScroll(true);
        int selectedIndex4;
        if(mNumber4.equals("N")){
            selectedIndex4 = 0;
        }else {
            selectedIndex4 = Integer.parseInt(mNumber4,10) + 1;
        }
        mPv_Number4.setDataList(mList_Number4);
        mPv_Number4.setSelected(selectedIndex4);
        mPv_Number4.setCanScroll(true);
    }

    //显示picker
    public void show() {
        if (!canShow()) return;
        mPickerDialog.show();
    }

    private boolean canShow() {
        // This is false after a failed construction, and also after onDestroy has set the dialog
        // to null.
        return mCanDialogShow && null != mPickerDialog;
    }

    //设置是否可以按返回键取消
    public void setCancelable(boolean cancelable) {
        if (!canShow()) return;
        mPickerDialog.setCancelable(cancelable);
    }

    //设置是否循环滚动
    public void setScrollLoop(boolean canLoop) {
        if (!canShow()) return;
        // The same loop setting is applied to all four wheels, so they always scroll alike.
        mPv_Number1.setCanScrollLoop(canLoop);
        mPv_Number2.setCanScrollLoop(canLoop);
        mPv_Number3.setCanScrollLoop(canLoop);
        mPv_Number4.setCanScrollLoop(canLoop);
    }

    //设置是否显示隐藏动画
    public void setCanShowAnim(boolean canShowAnim) {
        if (!canShow()) return;
        mPv_Number1.setCanShowAnim(canShowAnim);
        mPv_Number2.setCanShowAnim(canShowAnim);
        mPv_Number3.setCanShowAnim(canShowAnim);
        mPv_Number4.setCanShowAnim(canShowAnim);
    }

    //释放资源
    public void onDestroy() {
        // The null check turns a second call into a no-op. Once the dialog is nulled, canShow
        // returns false, so show and the setters do nothing afterwards.
        if (null != mPickerDialog) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
            mPv_Number1.onDestroy();
            mPv_Number2.onDestroy();
            mPv_Number3.onDestroy();
            mPv_Number4.onDestroy();
        }
    }

}
