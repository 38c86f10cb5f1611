/*
 * Shows a dialog of four numeric scroll pickers that edits a four-part underscore-separated string
 * and returns the edited string through a callback. The constructor splits the input into four
 * text fields and builds the views. It then fills each picker with labels 01 to 30 and preselects
 * the label equal to the parsed number. onSelect replaces a field with the chosen label text, and
 * the set button joins the four fields back with underscores. The values kept and returned are
 * label strings, not list indexes.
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

public class MidiEnpSpeedPicker implements View.OnClickListener, PickerView.OnSelectListener{
    private Context mContext;
    private Dialog  mPickerDialog;
    private boolean mCanDialogShow;
    private Callback mCallback;

    private PickerView    mPvTick;
    private PickerView    mPvAttackOn;
    private PickerView    mPvAttackOff;
    private PickerView    mPvDecay;

    private List<String> mList_Tick   = new ArrayList<String>();
    private List<String> mList_AttackOn   = new ArrayList<String>();
    private List<String> mList_AttackOff   = new ArrayList<String>();
    private List<String> mList_Decay = new ArrayList<String>();

    private DecimalFormat mDecimalFormat = new DecimalFormat("00");
    private String mTickStr;
    private String mAttackOnStr;
    private String mAttackOffStr;
    private String mDecayStr;

    /**
     * speedstr needs at least four underscore-separated parts, each a decimal integer, e.g.
     * "12_3_3_5". Fewer parts throw at the array access, and a non-number throws
     * NumberFormatException later in initData.
     */
    public MidiEnpSpeedPicker(Context context, Callback callback, String speedstr) {
        if (context == null || callback == null) {
            mCanDialogShow = false;
            return;
        }

        mContext       = context;
        mCallback      = callback;

        String[] speedstrs = speedstr.split("_");

        // The parts are stored as given, so an untouched picker returns the original text, e.g.
        // "3", while a scrolled picker returns its padded label such as "03".
        mTickStr = speedstrs[0];
        mAttackOnStr = speedstrs[1];
        mAttackOffStr = speedstrs[2];
        mDecayStr  = speedstrs[3];

        // initView has to run first, since initData fills the PickerView fields that initView
        // looks up.
        initView();

        initData();

        mCanDialogShow = true;
    }

    private void initView() {
        // create dialog
        mPickerDialog = new Dialog(mContext, R.style.midienp_picker_dialog);
        mPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPickerDialog.setContentView(R.layout.dialog_midienpspeed_picker);

        // set dialog attr
        Window window = mPickerDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // bind onClick listener
        mPickerDialog.findViewById(R.id.but_cancel).setOnClickListener(this);
        mPickerDialog.findViewById(R.id.but_set).setOnClickListener(this);

        // bind picker select listener
        mPvTick     = mPickerDialog.findViewById(R.id.tick);
        mPvTick.setOnSelectListener(this);
        mPvAttackOn    = mPickerDialog.findViewById(R.id.attackon);
        mPvAttackOn.setOnSelectListener(this);
        mPvAttackOff    = mPickerDialog.findViewById(R.id.attackoff);
        mPvAttackOff.setOnSelectListener(this);
        mPvDecay  = mPickerDialog.findViewById(R.id.decay);
        mPvDecay.setOnSelectListener(this);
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
                // Joins the four current strings, e.g. "12_03_3_5" when only the attack-on picker
                // was moved to 03.
                mCallback.onPickerSelected(String.format("%s_%s_%s_%s",
                        mTickStr, mAttackOnStr,mAttackOffStr,mDecayStr));

            }

            if (mPickerDialog != null && mPickerDialog.isShowing()) {
                mPickerDialog.dismiss();
            }
        }
    }

    @Override
    public void onSelect(View view, String selected, int selectedID) {
        // An empty label or missing view leaves the stored string unchanged.
        if (view == null || TextUtils.isEmpty(selected)) {
            return;
        }

        int id = view.getId();
        if (id == R.id.tick) {
            // Stores the visible label, so the output carries the two-digit form such as "07".
            mTickStr = selected;
        } else if (id == R.id.attackon) {
            mAttackOnStr = selected;
        } else if (id == R.id.attackoff) {
            mAttackOffStr = selected;
        } else if (id == R.id.decay) {
            mDecayStr = selected;
        }
    }


    private void initData() {

        // Maps the parsed number to a list index: a value n in 1..30 selects index n-1, e.g. tick
        // 12 selects index 11, which shows "12". A value outside 1..30 finds no match and the
        // picker falls back to index 0, showing "01", while mTickStr keeps the original text until
        // the user scrolls.
        int i = 0, tempTick = Integer.parseInt(mTickStr,10), tempTickid =0;
        for(i=0;i<30;i++)
        {
            mList_Tick.add(mDecimalFormat.format(i+1));
            if((i+1) == tempTick)
                tempTickid = i;
        }
        mPvTick.setDataList(mList_Tick);
        mPvTick.setSelected(tempTickid);
        mPvTick.setCanScroll(true);

        // Same value-to-index mapping as the tick picker, with the same fallback to index 0.
        int tempAttackOn = Integer.parseInt(mAttackOnStr,10), tempAttackOnid =0;
        for(i=0;i<30;i++)
        {
            mList_AttackOn.add(mDecimalFormat.format(i+1));
            if((i+1) == tempAttackOn)
                tempAttackOnid = i;
        }
        mPvAttackOn.setDataList(mList_AttackOn);
        mPvAttackOn.setSelected(tempAttackOnid);
        mPvAttackOn.setCanScroll(true);

        int tempAttackOff = Integer.parseInt(mAttackOffStr,10), tempAttackOffid =0;
        for(i=0;i<30;i++)
        {
            mList_AttackOff.add(mDecimalFormat.format(i+1));
            if((i+1) == tempAttackOff)
                tempAttackOffid = i;
        }
        mPvAttackOff.setDataList(mList_AttackOff);
        mPvAttackOff.setSelected(tempAttackOffid);
        mPvAttackOff.setCanScroll(true);

        int tempDecay = Integer.parseInt(mDecayStr,10), tempDecayid =0;
        for(i=0;i<30;i++)
        {
            mList_Decay.add(mDecimalFormat.format(i+1));
            if((i+1) == tempDecay)
                tempDecayid = i;
        }
        mPvDecay.setDataList(mList_Decay);
        mPvDecay.setSelected(tempDecayid);
        mPvDecay.setCanScroll(true);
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

        mPvTick.setCanScrollLoop(canLoop);
        mPvAttackOn.setCanScrollLoop(canLoop);
        mPvAttackOff.setCanScrollLoop(canLoop);
        mPvDecay.setCanScrollLoop(canLoop);
    }

    public void setCanShowAnim(boolean can) {
        if (!canShow()) {
            return;
        }

        mPvTick.setCanShowAnim(can);
        mPvAttackOn.setCanShowAnim(can);
        mPvAttackOff.setCanShowAnim(can);
        mPvDecay.setCanShowAnim(can);
    }

    /**
     * After this, mPickerDialog is null, so show and the setters return early.
     */
    public void onDestroy() {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
            mPvTick.onDestroy();
            mPvAttackOn.onDestroy();
            mPvAttackOff.onDestroy();
            mPvDecay.onDestroy();
        }
    }

    /**
     * Receives the joined four-part string only on the set button, not on cancel.
     */
    public interface Callback {
        void onPickerSelected(String str);
    }

}
