/*
 * Shows a dialog with four wheels for choosing a MIDI envelope note setting, and reports it as
 * four underscore-joined integers. The first wheel has 48 start entries in three groups of 16, and
 * its index shifted right by 4 selects a mode of 0, 1 or 2. refreshData uses that mode to relabel
 * the other three wheels and fill them with channel, pitch or note-name lists. Each mode keeps its
 * own three selected indices, so switching to another mode and back restores the earlier choices.
 * The Set button sends the start index and the current mode's three indices to the callback, and
 * in mode 1 the last index is sent as 255.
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

public class MidiEnpNotePicker implements View.OnClickListener, PickerView.OnSelectListener {

    public interface Callback {
        void onPickerSelected(String str);//返回选择结果
    }

    private boolean mCanDialogShow;//标识dialog是否可以显示

    /**
     * The three dependent lists are cleared and refilled by refreshData on every mode change. The
     * start list is filled once, in initData.
     */
    private List<String> mList_ChStart = new ArrayList<>();
    private List<String> mList_ChEnd = new ArrayList<>();
    private List<String> mList_PitchStart = new ArrayList<>();
    private List<String> mList_PitchEnd = new ArrayList<>();
    /**
     * The pattern "00" pads labels to two digits, so 5 shows as "05". The callback receives
     * indices, never these labels.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("00");

    private Context mContext;
    private Callback mCallback;

    private int mChStart;//0~47
    private int mPitchType;//0(1-16) 1(-) 2(音阶)

    /**
     * These are one triple per mode. Only the triple matching mPitchType is read or written, and
     * the other two keep their values across mode switches.
     */
    private int mP0_ChEnd;
    private int mP0_PitchStart;
    private int mP0_PitchEnd;

    private int mP1_ChEnd;
    private int mP1_PitchStart;
    private int mP1_PitchEnd;

    private int mP2_ChEnd;
    private int mP2_PitchStart;
    private int mP2_PitchEnd;

    private Dialog mPickerDialog;
    private PickerView mPvChStart;
    private PickerView mPvChEnd;
    private PickerView mPvPitchStart;
    private PickerView mPvPitchEnd;
    /**
     * These label views are kept as fields because refreshData rewrites their text each time the
     * mode changes.
     */
    TextView mTextView_ChEnd;
    TextView mTextView_PStart;
    TextView mTextView_PEnd;

    /**
     * strDefault needs at least four "_"-separated decimal integers. The first part is the start
     * index and decides the mode; for example, "20_5_60_72" gives 20>>4 = 1, which is mode 1.
     */
    public MidiEnpNotePicker(Context context, Callback callback, String strDefault) {
        if (null == context || null == callback) {
            mCanDialogShow = false;
            return;
        }
        mContext = context;
        mCallback = callback;
        //默认选中值
        String[] strs = strDefault.split("_");
        mChStart = Integer.parseInt(strs[0],10);
        // A start value above 47 gives a mode of 3 or more. Such a mode falls into the else
        // branches and is handled like mode 2.
        mPitchType = (mChStart>>4);
        mP0_ChEnd = 0;
        mP0_PitchStart = 0;
        mP0_PitchEnd = 0;
        mP1_ChEnd = 0;
        mP1_PitchStart = 0;
        mP1_PitchEnd = 0;
        mP2_ChEnd = 0;
        mP2_PitchStart = 0;
        mP2_PitchEnd = 0;
        // Only the current mode's triple is parsed from the string, and the triples of the other
        // modes stay at 0.
        if(0 == mPitchType){
            mP0_ChEnd = Integer.parseInt(strs[1],10);
            mP0_PitchStart = Integer.parseInt(strs[2],10);
            mP0_PitchEnd = Integer.parseInt(strs[3],10);
        }else if(1 == mPitchType){
            // The value 255 stands at index 128, the last entry of each mode-1 list.
            mP1_ChEnd = Math.min(Integer.parseInt(strs[1],10), 128);
            mP1_PitchStart = Math.min(Integer.parseInt(strs[2],10), 128);
            mP1_PitchEnd = Math.min(Integer.parseInt(strs[3],10), 128);
        }else {
            // In mode 2 the values are used directly as indices: channel end 0 to 15, and pitch
            // start and end 0 to 11 into the names C to B.
            mP2_ChEnd = Integer.parseInt(strs[1],10);
            mP2_PitchStart = Integer.parseInt(strs[2],10);
            mP2_PitchEnd = Integer.parseInt(strs[3],10);
        }
        initView();
        initData();
        // refreshData uses the label views from initView and the mode set above, so it has to run
        // after both.
        refreshData();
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
        // The ids tick, attackon, attackoff and decay link each wheel to its branch in onSelect.
        // The first label is fixed here, and the other three are set by refreshData.
        mPickerDialog.findViewById(R.id.but_cancel).setOnClickListener(this);
        mPickerDialog.findViewById(R.id.but_set).setOnClickListener(this);
        mPvChStart = (PickerView) mPickerDialog.findViewById(R.id.tick);
        mPvChStart.setOnSelectListener(this);
        mPvChEnd = (PickerView) mPickerDialog.findViewById(R.id.attackon);
        mPvChEnd.setOnSelectListener(this);
        mPvPitchStart = (PickerView) mPickerDialog.findViewById(R.id.attackoff);
        mPvPitchStart.setOnSelectListener(this);
        mPvPitchEnd = (PickerView) mPickerDialog.findViewById(R.id.decay);
        mPvPitchEnd.setOnSelectListener(this);
        TextView textView = (TextView) mPickerDialog.findViewById(R.id.tv_title);
        textView.setText("Midi Envelop Note");
        textView = (TextView) mPickerDialog.findViewById(R.id.tv_tick);
        textView.setText("Channel Start");
        mTextView_ChEnd = (TextView) mPickerDialog.findViewById(R.id.tv_attackon);
        mTextView_PStart = (TextView) mPickerDialog.findViewById(R.id.tv_attackoff);
        mTextView_PEnd = (TextView) mPickerDialog.findViewById(R.id.tv_decay);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.but_cancel) {
            if (null == mPickerDialog || !mPickerDialog.isShowing()) {
                return;
            }
            mPickerDialog.dismiss();
        } else if (id == R.id.but_set) {
            //回调选择结果
            if (null != mCallback) {
                // For example, in mode 0 with start 3 and indices 0, 60 and 72, the result is
                // "3_0_60_72". The channel end goes out as its index, so the label "01" is sent as
                // 0.
                if (0 == mPitchType) {
                    mCallback.onPickerSelected(String.format("%d_%d_%d_%d", mChStart,mP0_ChEnd,mP0_PitchStart,mP0_PitchEnd));
                } else if (1 == mPitchType) {
                    // In mode 1 the lists end with an extra "255" entry at index 128, so that
                    // index is sent as the value 255; the stored indices stay as they are.
                    int chEnd = mP1_ChEnd, pitchStart = mP1_PitchStart, pitchEnd = mP1_PitchEnd;
                    if(chEnd>=128){//FF
                        chEnd = 255;
                    }
                    if(pitchStart>=128){//FF
                        pitchStart = 255;
                    }
                    if(pitchEnd>=128){//FF
                        pitchEnd = 255;
                    }
                    mCallback.onPickerSelected(String.format("%d_%d_%d_%d", mChStart,chEnd,pitchStart,pitchEnd));
                } else {
                    mCallback.onPickerSelected(String.format("%d_%d_%d_%d", mChStart,mP2_ChEnd,mP2_PitchStart,mP2_PitchEnd));
                }
            }
            // The callback always runs before dismiss, even when the dialog is no longer showing.
            if (null == mPickerDialog || !mPickerDialog.isShowing()) {
                return;
            }
            mPickerDialog.dismiss();
        }
    }

    @Override
    public void onSelect(View view, String text, int Position) {
        // Here Position is stored rather than the text, because every value is sent as a list
        // index.
        if (null == view || TextUtils.isEmpty(text)) {
            return;
        }
        int id = view.getId();
        if (id == R.id.tick) {
            // Picking a start entry can change the mode; for example, moving from index 15 to 16
            // changes the mode from 0 to 1. refreshData then swaps the lists and restores that
            // mode's stored indices.
            mChStart = Position;
            mPitchType = (mChStart>>4);
            refreshData();
        }else if (id == R.id.attackon) {
            // Each write goes to the triple of the current mode and leaves the other modes' values
            // untouched.
            if(0 == mPitchType){
                mP0_ChEnd = Position;
            }else if(1 == mPitchType){
                mP1_ChEnd = Position;
            }else {
                mP2_ChEnd = Position;
            }
        }else if (id == R.id.attackoff) {
            if(0 == mPitchType){
                mP0_PitchStart = Position;
            }else if(1 == mPitchType){
                mP1_PitchStart = Position;
            }else {
                mP2_PitchStart = Position;
            }
        }else if (id == R.id.decay) {
            if(0 == mPitchType){
                mP0_PitchEnd = Position;
            }else if(1 == mPitchType){
                mP1_PitchEnd = Position;
            }else {
                mP2_PitchEnd = Position;
            }
        }
    }

    /**
     * The start wheel is filled with 16 plain entries, then 16 "3Pitch-" entries, then 16
     * "GamutPitch-" entries, so index/16 matches the mode that the constructor and onSelect
     * compute.
     */
    private void initData() {
        for (int i = 1; i <= 16; i+=1) {//1~16
            mList_ChStart.add(mDecimalFormat.format(i));
        }
        for (int i = 1; i <= 16; i+=1) {//1~16
            mList_ChStart.add("3Pitch-"+mDecimalFormat.format(i));
        }
        for (int i = 1; i <= 16; i+=1) {//1~16
            mList_ChStart.add("GamutPitch-"+mDecimalFormat.format(i));
        }
        mPvChStart.setDataList(mList_ChStart);
        mPvChStart.setSelected(mChStart);
        mPvChStart.setCanScroll(true);
    }

    /**
     * Rebuilds the three dependent wheels for the current mode. Each list is set before its
     * selection, so the stored index refers to the new contents.
     */
    private void refreshData(){
        if(0 == mPitchType){
            mTextView_ChEnd.setText("Channel End");
            mTextView_PStart.setText("Pitch Start");
            mTextView_PEnd.setText("Pitch End");
            mList_ChEnd.clear();
            for (int i = 1; i <= 16; i += 1) {
                mList_ChEnd.add(mDecimalFormat.format(i));
            }
            mPvChEnd.setDataList(mList_ChEnd);
            mPvChEnd.setSelected(mP0_ChEnd);
            mPvChEnd.setCanScroll(true);
            mList_PitchStart.clear();
            for (int i = 0; i <= 127; i += 1) {
                mList_PitchStart.add(mDecimalFormat.format(i));
            }
            mPvPitchStart.setDataList(mList_PitchStart);
            mPvPitchStart.setSelected(mP0_PitchStart);
            mPvPitchStart.setCanScroll(true);
            mList_PitchEnd.clear();
            for (int i = 0; i <= 127; i += 1) {
                mList_PitchEnd.add(mDecimalFormat.format(i));
            }
            mPvPitchEnd.setDataList(mList_PitchEnd);
            mPvPitchEnd.setSelected(mP0_PitchEnd);
            mPvPitchEnd.setCanScroll(true);
        }else if(1 == mPitchType){
            mTextView_ChEnd.setText("Pitch1");
            mTextView_PStart.setText("Pitch2");
            mTextView_PEnd.setText("Pitch3");
            mList_ChEnd.clear();
            // Mode 1 lists hold 0 to 127 and then "255" at index 128, giving 129 entries. onClick
            // converts index 128 to 255.
            for (int i = 0; i <= 127; i += 1) {
                mList_ChEnd.add(mDecimalFormat.format(i));
            }
            mList_ChEnd.add("255");
            mPvChEnd.setDataList(mList_ChEnd);
            mPvChEnd.setSelected(mP1_ChEnd);
            mPvChEnd.setCanScroll(true);
            mList_PitchStart.clear();
            for (int i = 0; i <= 127; i += 1) {
                mList_PitchStart.add(mDecimalFormat.format(i));
            }
            mList_PitchStart.add("255");
            mPvPitchStart.setDataList(mList_PitchStart);
            mPvPitchStart.setSelected(mP1_PitchStart);
            mPvPitchStart.setCanScroll(true);
            mList_PitchEnd.clear();
            for (int i = 0; i <= 127; i += 1) {
                mList_PitchEnd.add(mDecimalFormat.format(i));
            }
            mList_PitchEnd.add("255");
            mPvPitchEnd.setDataList(mList_PitchEnd);
            mPvPitchEnd.setSelected(mP1_PitchEnd);
            mPvPitchEnd.setCanScroll(true);
        }else {
            // This branch serves mode 2 and any larger mode value.
            mTextView_ChEnd.setText("Channel End");
            mTextView_PStart.setText("Pitch Start");
            mTextView_PEnd.setText("Pitch End");
            mList_ChEnd.clear();
            for (int i = 1; i <= 16; i += 1) {
                mList_ChEnd.add(mDecimalFormat.format(i));
            }
            mPvChEnd.setDataList(mList_ChEnd);
            mPvChEnd.setSelected(mP2_ChEnd);
            mPvChEnd.setCanScroll(true);
            mList_PitchStart.clear();
            // These are the twelve pitch names, C at index 0 through B at index 11.
            mList_PitchStart.add("C");
            mList_PitchStart.add("C#");
            mList_PitchStart.add("D");
            mList_PitchStart.add("D#");
            mList_PitchStart.add("E");
            mList_PitchStart.add("F");
            mList_PitchStart.add("F#");
            mList_PitchStart.add("G");
            mList_PitchStart.add("G#");
            mList_PitchStart.add("A");
            mList_PitchStart.add("A#");
            mList_PitchStart.add("B");
            mPvPitchStart.setDataList(mList_PitchStart);
            mPvPitchStart.setSelected(mP2_PitchStart);
            mPvPitchStart.setCanScroll(true);
            mList_PitchEnd.clear();
            mList_PitchEnd.add("C");
            mList_PitchEnd.add("C#");
            mList_PitchEnd.add("D");
            mList_PitchEnd.add("D#");
            mList_PitchEnd.add("E");
            mList_PitchEnd.add("F");
            mList_PitchEnd.add("F#");
            mList_PitchEnd.add("G");
            mList_PitchEnd.add("G#");
            mList_PitchEnd.add("A");
            mList_PitchEnd.add("A#");
            mList_PitchEnd.add("B");
            mPvPitchEnd.setDataList(mList_PitchEnd);
            mPvPitchEnd.setSelected(mP2_PitchEnd);
            mPvPitchEnd.setCanScroll(true);
        }
    }

    //显示picker
    public void show() {
        if (!canShow()) return;
        mPickerDialog.show();
    }

    private boolean canShow() {
        // This is false after a failed construction or after onDestroy, which turns show and every
        // setter into a no-op.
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
        // The loop setting is applied to all four wheels together.
        mPvChStart.setCanScrollLoop(canLoop);
        mPvChEnd.setCanScrollLoop(canLoop);
        mPvPitchStart.setCanScrollLoop(canLoop);
        mPvPitchEnd.setCanScrollLoop(canLoop);
    }

    //设置是否显示隐藏动画
    public void setCanShowAnim(boolean canShowAnim) {
        if (!canShow()) return;
        mPvChStart.setCanShowAnim(canShowAnim);
        mPvChEnd.setCanShowAnim(canShowAnim);
        mPvPitchStart.setCanShowAnim(canShowAnim);
        mPvPitchEnd.setCanShowAnim(canShowAnim);
    }

    //释放资源
    public void onDestroy() {
        // The null check makes repeated calls harmless. After the first call the dialog is null,
        // so canShow stays false.
        if (null != mPickerDialog) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
            mPvChStart.onDestroy();
            mPvChEnd.onDestroy();
            mPvPitchStart.onDestroy();
            mPvPitchEnd.onDestroy();
        }
    }
}
