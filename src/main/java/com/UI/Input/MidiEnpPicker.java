/*
 * Shows a dialog of six scroll pickers that edits an underscore-separated setting string and hands
 * the edited string back through a callback. The constructor splits the incoming string into an
 * on/off word and five integer indexes. It then builds the dialog views, fills each picker's list
 * and preselects the parsed index. Each scroll fires onSelect, which overwrites the matching
 * field. Pressing the set button formats those fields back into the same six-part shape and passes
 * it to Callback.onPickerSelected, so the result reflects the last selection on each picker.
 */
package com.UI.Input;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.daltenix.Vertex.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click and select listener, so both buttons and all six pickers route back into
 * this single instance.
 */
public class MidiEnpPicker implements View.OnClickListener, PickerView.OnSelectListener{
    private Context mContext;
    private Dialog  mPickerDialog;
    /**
     * Stays false when the constructor returned early on a null argument; canShow checks it before
     * any public operation touches the dialog.
     */
    private boolean mCanDialogShow;
    private Callback mCallback;

    private PickerView mPvOnOff;
    private PickerView    mPvSpeed;
    private PickerView    mPvColor;
    private PickerView    mPvNote;
    private PickerView    mPvStartLed;
    private PickerView    mPvStopLed;

    /**
     * Backing lists for the pickers; their index order is what the integer fields and the output
     * string refer to.
     */
    private List<String> mList_OnOff  = new ArrayList<String>();
    private List<String> mList_Speed   = new ArrayList<String>();
    private List<String> mList_Color   = new ArrayList<String>();
    private List<String> mList_Note   = new ArrayList<String>();
    private List<String> mList_StartLed = new ArrayList<String>();
    private List<String> mList_StopLed = new ArrayList<String>();

    /**
     * Pads numbers to at least two digits, e.g. 5 becomes "05" and 123 stays "123"; used only for
     * the LED labels.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("00");
    /**
     * Kept alongside mOnOff because the output string carries the word itself, while the picker is
     * positioned by the index.
     */
    private String mOnOffStr;
    private int mOnOff;
    /**
     * These hold indexes into the matching picker lists, not the displayed labels, and onClick
     * writes them back unchanged.
     */
    private int mSpeedID;
    private int mColorID;
    private int mNoteID;
    /**
     * The LED pickers are indexed from 0 while their labels start at 01, so index 0 shows "01" and
     * index 569 shows "570".
     */
    private int mStartLed;
    private int mStopLed;

    /**
     * Expects enpstr as an on/off word followed by five decimal integers joined by underscores,
     * e.g. "ON_2_6_3_0_9". With fewer than six parts the array access throws, and a non-numeric
     * part makes parseInt throw NumberFormatException, so the caller must pass a well-formed
     * string.
     */
    public MidiEnpPicker(Context context, Callback callback, String enpstr) {
        // With a null context or callback no dialog is built and mCanDialogShow stays false, so
        // show and the setters return without doing anything.
        if (context == null || callback == null) {
            mCanDialogShow = false;
            return;
        }

        mContext       = context;
        mCallback      = callback;

        String[] enpStr = enpstr.split("_");
        mOnOffStr = enpStr[0];
        // Any word other than exactly "ON" (case-sensitive) maps to index 0, the "OFF" entry,
        // while mOnOffStr still keeps the original word.
        if(mOnOffStr.equals("ON"))
            mOnOff = 1;
        else
            mOnOff = 0;
        mSpeedID = Integer.parseInt(enpStr[1],10);
        mColorID = Integer.parseInt(enpStr[2],10);
        mNoteID = Integer.parseInt(enpStr[3],10);
        mStartLed = Integer.parseInt(enpStr[4],10);
        mStopLed = Integer.parseInt(enpStr[5],10);

        // initView must run first because initData calls setDataList on the PickerView fields that
        // initView assigns.
        initView();

        initData();

        mCanDialogShow = true;
    }

    private void initView() {
        // create dialog
        mPickerDialog = new Dialog(mContext, R.style.midienp_picker_dialog);
        // The feature request has to come before setContentView, since Android rejects window
        // feature requests once content is set.
        mPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPickerDialog.setContentView(R.layout.dialog_midienp_picker);

        // set dialog attr
        Window window = mPickerDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // MATCH_PARENT width with centered gravity stretches the dialog across the screen
            // while its height follows the layout.
            lp.gravity = Gravity.CENTER;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // bind onClick listener
        mPickerDialog.findViewById(R.id.but_cancel).setOnClickListener(this);
        mPickerDialog.findViewById(R.id.but_set).setOnClickListener(this);

        // bind picker select listener
        mPvOnOff     = mPickerDialog.findViewById(R.id.enponoff);
        mPvOnOff.setOnSelectListener(this);
        mPvSpeed    = mPickerDialog.findViewById(R.id.enpspeed);
        mPvSpeed.setOnSelectListener(this);
        mPvColor    = mPickerDialog.findViewById(R.id.enpcolor);
        mPvColor.setOnSelectListener(this);
        mPvNote    = mPickerDialog.findViewById(R.id.enpnote);
        mPvNote.setOnSelectListener(this);
        mPvStartLed  = mPickerDialog.findViewById(R.id.enpstartled);
        mPvStartLed.setOnSelectListener(this);
        mPvStopLed  = mPickerDialog.findViewById(R.id.enpstopled);
        mPvStopLed.setOnSelectListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.but_cancel) {
            if (mPickerDialog != null && mPickerDialog.isShowing()) {
                mPickerDialog.dismiss();
            }

        } else if (id == R.id.but_set) {
            if (mCallback != null) {
                // Rebuilds the string in the constructor's format, e.g. "ON", speed 2, color 6,
                // note 3 and LEDs 0 and 9 yield "ON_2_6_3_0_9". The callback runs before the
                // dismiss.
                mCallback.onPickerSelected(String.format("%s_%d_%d_%d_%d_%d",
                        mOnOffStr, mSpeedID,mColorID,mNoteID,mStartLed,mStopLed));

            }

            if (mPickerDialog != null && mPickerDialog.isShowing()) {
                mPickerDialog.dismiss();
            }
        }
    }

    @Override
    public void onSelect(View view, String selected, int selectedID) {
        // Events without a view or with an empty label are ignored, leaving the previous value in
        // place.
        if (view == null || TextUtils.isEmpty(selected)) {
            return;
        }

        int id = view.getId();
        if (id == R.id.enponoff) {
            // Both the index and the label are stored here, because the label goes into the output
            // while the index positions the picker.
            mOnOff = selectedID;
            mOnOffStr = selected;
        } else if (id == R.id.enpspeed) {
            mSpeedID = selectedID;
        } else if (id == R.id.enpcolor) {
            mColorID = selectedID;
        } else if (id == R.id.enpnote) {
            mNoteID = selectedID;
        } else if (id == R.id.enpstartled) {
            mStartLed = selectedID;
        } else if (id == R.id.enpstopled) {
            mStopLed = selectedID;
        }
    }


    /**
     * List order defines what each parsed index means, so reordering or inserting entries changes
     * what existing strings select.
     */
    private void initData() {
        mList_OnOff.add("OFF");
        mList_OnOff.add("ON");

        mList_Speed.add("User1");
        mList_Speed.add("User2");
        mList_Speed.add("Normal");
        mList_Speed.add("Fast");
        mList_Speed.add("Slow");
        mList_Speed.add("NoteOn");
        mList_Speed.add("NoteOnVibra");

        mList_Color.add("User1-2-3");
        mList_Color.add("User4-5-6");
        mList_Color.add("User7-8-9");
        mList_Color.add("User10-11-12");
        mList_Color.add("User13-14-15");
        mList_Color.add("UserPitchTable");
        mList_Color.add("Auto");
        mList_Color.add("Random");
        mList_Color.add("Beach");
        mList_Color.add("Celebrate");
        mList_Color.add("Flower");
        mList_Color.add("Baroque");
        mList_Color.add("PopArt");
        mList_Color.add("Red");
        mList_Color.add("White");
        mList_Color.add("Rainbow1");
        mList_Color.add("Rainbow2");
        mList_Color.add("Rainbow3");
        mList_Color.add("Rainbow4");
        mList_Color.add("Rainbow5");
        mList_Color.add("Rainbow6");
        mList_Color.add("Rainbow7");

        mList_Note.add("User1");  //0
        mList_Note.add("User2");  //1
        mList_Note.add("User3");  //2
        mList_Note.add("AllNote");  //3
        mList_Note.add("Ch1");  //4
        mList_Note.add("Ch2");  //5
        mList_Note.add("Ch3");  //6
        mList_Note.add("Ch4");  //7
        mList_Note.add("Ch5");  //8
        mList_Note.add("Ch6");  //9
        mList_Note.add("Ch7");  //10
        mList_Note.add("Ch8");  //11
        mList_Note.add("Ch9");  //12
        mList_Note.add("Ch10");  //13
        mList_Note.add("Ch11");  //14
        mList_Note.add("Ch12");  //15
        mList_Note.add("Ch13");  //16
        mList_Note.add("Ch14");  //17
        mList_Note.add("Ch15");  //18
        mList_Note.add("Ch16");  //19
        mList_Note.add("Ch1-2-3");  //20
        mList_Note.add("Ch4-5-6");  //21
        mList_Note.add("Ch7-8-9");  //22
        mList_Note.add("Ch10-11-12");  //23
        mList_Note.add("Ch13-14-15");  //24
        mList_Note.add("Ch1GamutC");  //25
        mList_Note.add("Ch1GamutC#");  //26
        mList_Note.add("Ch1GamutD");  //27
        mList_Note.add("Ch1GamutD#");  //28
        mList_Note.add("Ch1GamutE");  //29
        mList_Note.add("Ch1GamutF");  //30
        mList_Note.add("Ch1GamutF#");  //31
        mList_Note.add("Ch1GamutG");  //32
        mList_Note.add("Ch1GamutG#");  //33
        mList_Note.add("Ch1GamutA");  //34
        mList_Note.add("Ch1GamutA#");  //35
        mList_Note.add("Ch1GamutB");  //36
        mList_Note.add("Ch10-HiHatWsFoot");  //37
        mList_Note.add("Ch10-Snare");  //38
        mList_Note.add("Ch10-Tom1-4850");  //39
        mList_Note.add("Ch10-Tom2-4547");  //40
        mList_Note.add("Ch10-Tom3-4143");  //41
        mList_Note.add("Ch10-Cymbal1");  //42
        mList_Note.add("Ch10-Cymbal2");  //43
        mList_Note.add("Ch10-Bass");  //44
        mList_Note.add("Ch10-HiHatFoot");  //45
        mList_Note.add("Ch10-Tom1-6167");  //46
        mList_Note.add("Ch10-Tom2-6356");  //47
        mList_Note.add("Ch10-Tom3-6454");  //48
        mList_Note.add("Ch10-Cymb2China");  //49

        // Builds 570 labels, "01" through "570", in each of the two LED lists, which are separate
        // but identical.
        for (int i = 1; i <= 570; i++) {
            mList_StartLed.add(mDecimalFormat.format(i));
            mList_StopLed.add(mDecimalFormat.format(i));
        }

        mPvOnOff.setDataList(mList_OnOff);
        // Each picker opens at the index parsed from the input string, so the dialog starts on the
        // current setting.
        mPvOnOff.setSelected(mOnOff);
        mPvOnOff.setCanScroll(true);

        mPvSpeed.setDataList(mList_Speed);
        mPvSpeed.setSelected(mSpeedID);
        mPvSpeed.setCanScroll(true);

        mPvColor.setDataList(mList_Color);
        mPvColor.setSelected(mColorID);
        mPvColor.setCanScroll(true);

        mPvNote.setDataList(mList_Note);
        mPvNote.setSelected(mNoteID);
        mPvNote.setCanScroll(true);

        mPvStartLed.setDataList(mList_StartLed);
        mPvStartLed.setSelected(mStartLed);
        mPvStartLed.setCanScroll(true);
        // Only the two LED pickers are set to loop here; setScrollLoop later changes looping for
        // the other four only.
        mPvStartLed.setCanScrollLoop(true);

        mPvStopLed.setDataList(mList_StopLed);
        mPvStopLed.setSelected(mStopLed);
        mPvStopLed.setCanScroll(true);
        mPvStopLed.setCanScrollLoop(true);
    }

    public void show() {
        if (!canShow()) {
            return;
        }
        mPickerDialog.show();
    }

    /**
     * Returns true only after a complete constructor run and before onDestroy clears the dialog.
     */
    private boolean canShow() {
        if (!mCanDialogShow || mPickerDialog == null) {
            return false;
        }
        return true;
    }

    public void setCancelable(boolean cancelable) {
        if (!canShow()) {
            return;
        }

        mPickerDialog.setCancelable(cancelable);
    }

    public void setScrollLoop(boolean canLoop) {
        if (!canShow()) {
            return;
        }

        mPvOnOff.setCanScrollLoop(canLoop);
        mPvSpeed.setCanScrollLoop(canLoop);
        mPvColor.setCanScrollLoop(canLoop);
        mPvNote.setCanScrollLoop(canLoop);
    }

    public void setCanShowAnim(boolean can) {
        if (!canShow()) {
            return;
        }

        mPvOnOff.setCanShowAnim(can);
        mPvSpeed.setCanShowAnim(can);
        mPvColor.setCanShowAnim(can);
        mPvNote.setCanShowAnim(can);
        mPvStartLed.setCanShowAnim(can);
        mPvStopLed.setCanShowAnim(can);
    }


    /**
     * Dismisses and drops the dialog and lets every picker release its own resources. Afterwards
     * show and the setters return early because mPickerDialog is null.
     */
    public void onDestroy() {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
            mPvOnOff.onDestroy();
            mPvSpeed.onDestroy();
            mPvColor.onDestroy();
            mPvNote.onDestroy();
            mPvStartLed.onDestroy();
            mPvStopLed.onDestroy();
        }
    }

    /**
     * Receives the rebuilt six-part string only when the set button is pressed; cancel does not
     * call it.
     */
    public interface Callback {
        void onPickerSelected(String str);
    }

}
