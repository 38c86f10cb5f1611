/*
 * Edits a schedule string of the form "MODE H:mm~H:mm A_B_C" in a dialog. The constructor parses
 * the string into a mode index, begin and end times, and either an RGB colour (mode BT) or a
 * parameter index. It then builds the dialog and fills six PickerViews. Each picker's selection
 * writes back into one field through onSelect. The set button formats those fields into a new
 * string for the Callback. Public methods act only after the constructor has finished parsing, and
 * onDestroy releases the dialog and pickers.
 */
package com.UI.Input;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.daltenix.Vertex.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SchedulePicker implements View.OnClickListener, PickerView.OnSelectListener {

	/**
	 * The callback interface
     */
	public interface Callback {
		/**
		 * Called with the selected schedule string
         */
		void onScheduleSelected(String scheduleStr);
	}

	private Context mContext;
	private Callback mCallback;
	private Dialog mPickerDialog;
	private PickerView mPvMode; // 模式
	private PickerView mPvPara; // 参数
	private PickerView mPvBeginHour; // 开始 hour
	private PickerView mPvBeginMinute; // 开始 minute
	private PickerView mPvEndHour; // 结束 hour
	private PickerView mPvEndMinute; // 结束 minute
	private ImageButton colorBox;
	/**
	 * False when context or callback is null or the mode is not in mListMap; canShow checks it so
	 * the public methods do nothing in that case.
	 */
	private boolean mCanDialogShow;

	private List<String> mModeUnits = new ArrayList<>();
	private List<String> mParaUnits = new ArrayList<>();
	private List<String> mBeginHourUnits = new ArrayList<>();
	private List<String> mBeginMinuteUnits = new ArrayList<>();
	private List<String> mEndHourUnits = new ArrayList<>();
	private List<String> mEndMinuteUnits = new ArrayList<>();
	private DecimalFormat mDecimalFormat = new DecimalFormat("00");
	
	/**
	 * mModeID is an index into mListMap and the mode picker, mPara1 is an index into mParaUnits,
	 * and mModeStr is the mode's display text.
	 */
	private int mModeID;
	private int mPara1;
	private String mModeStr;
	
	private int mBeginHour;
	private int mBeginMin;
	private int mEndHour;
	private int mEndMin;
	/**
	 * Colour components from 0 to 255, defaulting to 128. They are written to the output string
	 * only in mode BT.
	 */
	private int mColorR;
	private int mColorG;
	private int mColorB;

	/**
	 * Read by index from 0 to size()-1, both in the constructor search and in initData, so the
	 * keys are expected to run from 0 without gaps.
	 */
	private SparseArray<String> mListMap;

	/**
	 * @param context  上下文
	 * @param callback 选择后的回调
	 * @param scheduleStr 计划 ("MODE H:mm~H:mm P_G_B")
	 * @param listMap 模式列表
	 */
	public SchedulePicker(Context context, Callback callback, String scheduleStr, SparseArray<String> listMap) {
		if (context == null || callback == null) {
			mCanDialogShow = false;
			return;
		}
		mContext = context;
		mCallback = callback;
		mListMap = listMap;
		// Example: "bt 7:05~22:30 255_0_128" becomes ["BT","7","05","22","30","255","0","128"].
		// Tokens 1 to 4 are times and tokens 5 to 7 are parameter or colour.
		String[] token = scheduleStr.replace(":", " ").replace("~", " ").replace("_", " ").toUpperCase(Locale.ENGLISH).split(" ");
		mModeID = 0;
		// Linear search for the mode name. If the index reaches the map size without a match, the
		// dialog is never built and stays unshowable.
		while (!mListMap.get(mModeID).equals(token[0])) {
			mModeID++;
			if(mModeID >= mListMap.size()) {
				mCanDialogShow = false;
				return;
			}
		}
		mModeStr = mListMap.get(mModeID);

		mColorR = 128;
		mColorG = 128;
		mColorB = 128;
		mPara1 = 0;
		// BT reads three colour tokens, OFF reads none, and every other mode reads token 5 as the
		// parameter index and ignores tokens 6 and 7.
		if(mModeStr.equals("BT")) {
			mColorR = Integer.parseInt(token[5], 10);
			mColorG = Integer.parseInt(token[6], 10);
			mColorB = Integer.parseInt(token[7], 10);
		}
		else if(!mModeStr.equals("OFF")) {
			mPara1 = Integer.parseInt(token[5], 10);
		}
		// The parsed numbers are used directly as picker indices, because the hour list holds 0 to
		// 23 and the minute list 0 to 59 in order.
		mBeginHour = Integer.parseInt(token[1], 10);
		mBeginMin = Integer.parseInt(token[2], 10);
		mEndHour = Integer.parseInt(token[3], 10);
		mEndMin = Integer.parseInt(token[4], 10);

		// initView must run first, because initData and initPara use the picker views and colorBox
		// it looks up.
		initView();
		initData();

		mCanDialogShow = true;
	}
	
	private void initView() {
		mPickerDialog = new Dialog(mContext, R.style.schedule_picker_dialog);

		mPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPickerDialog.setContentView(R.layout.dialog_schedule_picker);

		Window window = mPickerDialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
		}

		mPickerDialog.findViewById(R.id.but_cancel).setOnClickListener(this);
		mPickerDialog.findViewById(R.id.but_set).setOnClickListener(this);
		mPickerDialog.findViewById(R.id.but_color).setOnClickListener(this);

		// The same button acts as the colour swatch and as the trigger for the colour dialog.
		colorBox = (ImageButton) mPickerDialog.findViewById(R.id.but_color);

		mPvMode = (PickerView) mPickerDialog.findViewById(R.id.selmode);
		mPvMode.setOnSelectListener(this);
		mPvPara = (PickerView) mPickerDialog.findViewById(R.id.selpara);
		mPvPara.setOnSelectListener(this);
		mPvBeginHour = (PickerView) mPickerDialog.findViewById(R.id.begin_hour);
		mPvBeginHour.setOnSelectListener(this);
		mPvBeginMinute = (PickerView) mPickerDialog.findViewById(R.id.begin_minute);
		mPvBeginMinute.setOnSelectListener(this);
		mPvEndHour = (PickerView) mPickerDialog.findViewById(R.id.end_hour);
		mPvEndHour.setOnSelectListener(this);
		mPvEndMinute = (PickerView) mPickerDialog.findViewById(R.id.end_minute);
		mPvEndMinute.setOnSelectListener(this);

		colorBox.setBackgroundColor(Color.argb(255, mColorR, mColorG, mColorB));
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
				// Output examples: "BT 7:05~22:30 255_0_128" or "AMBI 7:05~22:30 3_0_0". Minutes
				// are zero-padded to two digits and hours are not.
				if(mModeStr.equals("BT")) {
					mCallback.onScheduleSelected(String.format(Locale.ENGLISH, "%s %d:%02d~%d:%02d %d_%d_%d", mModeStr,
							mBeginHour, mBeginMin, mEndHour, mEndMin, mColorR, mColorG, mColorB));
				}
				else {
					mCallback.onScheduleSelected(String.format(Locale.ENGLISH, "%s %d:%02d~%d:%02d %d_0_0", mModeStr,
							mBeginHour, mBeginMin, mEndHour, mEndMin, mPara1));
				}
			}
			if (mPickerDialog != null && mPickerDialog.isShowing()) {
				mPickerDialog.dismiss();
			}
		} else if(id == R.id.but_color) {
			// The colour dialog opens only in mode BT; in other modes the button does nothing.
			if(mModeStr.equals("BT")) {
				int iniColor = Color.argb(255, mColorR, mColorG, mColorB);
				ColorPickerDialog dialog = new ColorPickerDialog(mContext, iniColor, "", true, new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void colorChanged(int color) {
						// Unpacks an ARGB int. For example, 0xFF3366CC gives R=0x33 (51), G=0x66
						// (102) and B=0xCC (204).
						mColorR = color >> 16 & 0xff;
						mColorG = color >> 8 & 0xff;
						mColorB = color & 0xff;
						colorBox.setBackgroundColor(color);
					}
				});
				dialog.show();
			}
		}
	}

	@Override
	public void onSelect(View view, String text, int selectID) {
		// Ignores notifications with no view or with empty text.
		if (view == null || TextUtils.isEmpty(text)) {
			return;
		}
		int id = view.getId();
		if (id == R.id.selmode) {
			// A mode change resets the parameter to 0 and rebuilds the parameter list for the new
			// mode.
			mModeID = selectID;
			mModeStr = text;
			mPara1 = 0;
			initPara();
		} else if (id == R.id.selpara) {
			// For AMBI, selectID indexes the twelve effect names. For other modes the list holds
			// only "None", so the value is 0.
			mPara1 = selectID;
		} else if (id == R.id.begin_hour) {
			mBeginHour = selectID;
		} else if (id == R.id.begin_minute) {
			mBeginMin = selectID;
		} else if (id == R.id.end_hour) {
			mEndHour = selectID;
		} else if (id == R.id.end_minute) {
			mEndMin = selectID;
		} 
	}

	private void initPara() {
		// The swatch is cleared to black first. Only modes other than AMBI and OFF repaint it with
		// the stored colour.
		colorBox.setBackgroundColor(Color.BLACK);
		mParaUnits.clear();
		// The AMBI branch keeps mPara1, so on the first call from initData the parsed parameter
		// stays selected. The other branch forces it to 0.
		if(mModeStr.equals("AMBI")) {
			mParaUnits.add("Rough");
			mParaUnits.add("Smooth");
			mParaUnits.add("Wave");
			mParaUnits.add("Breath");
			mParaUnits.add("Random");
			mParaUnits.add("Beach");
			mParaUnits.add("Celebrate");
			mParaUnits.add("Flower");
			mParaUnits.add("Baroque");
			mParaUnits.add("PopArt");
			mParaUnits.add("RedCloud");
			mParaUnits.add("RGB Demo");
		}
		else {
			mParaUnits.add("None");
			mPara1 = 0;
			if(!mModeStr.equals("OFF")) {
				colorBox.setBackgroundColor(Color.argb(255, mColorR, mColorG, mColorB));
			}
		}
		mPvPara.setDataList(mParaUnits);
		mPvPara.setSelected(mPara1);	
		mPvPara.setCanScroll(true);
	}

	/**
	 * Lists are appended to and never cleared, so this relies on being called once, from the
	 * constructor.
	 */
	private void initData() {
		for (int mode = 0; mode < mListMap.size(); mode++)
		{
			mModeUnits.add(mListMap.get(mode));
		}

		for (int hour = 0; hour <= 23; hour++) {
			mBeginHourUnits.add(mDecimalFormat.format(hour));
		}
		for (int minute = 0; minute <= 59; minute++) {
			mBeginMinuteUnits.add(mDecimalFormat.format(minute));
		}
		for (int hour = 0; hour <= 23; hour++) {
			mEndHourUnits.add(mDecimalFormat.format(hour));
		}
		for (int minute = 0; minute <= 59; minute++) {
			mEndMinuteUnits.add(mDecimalFormat.format(minute));
		}
		mPvMode.setDataList(mModeUnits);
		mPvMode.setSelected(mModeID);
		mPvMode.setCanScroll(true);
		// The parameter picker is filled right after the mode picker, because its list depends on
		// mModeStr.
		initPara();
		mPvBeginHour.setDataList(mBeginHourUnits);
		mPvBeginHour.setSelected(mBeginHour);
		mPvBeginHour.setCanScroll(true);
		mPvBeginMinute.setDataList(mBeginMinuteUnits);
		mPvBeginMinute.setSelected(mBeginMin);
		mPvBeginMinute.setCanScroll(true);
		mPvEndHour.setDataList(mEndHourUnits);
		mPvEndHour.setSelected(mEndHour);
		mPvEndHour.setCanScroll(true);
		mPvEndMinute.setDataList(mEndMinuteUnits);
		mPvEndMinute.setSelected(mEndMin);
		mPvEndMinute.setCanScroll(true);
	}

	public void show() {
		if (!canShow())
			return;
		mPickerDialog.show();
	}

	/**
	 * 是否可以使用
	 */
	private boolean canShow() {
		// Needs both the parse-success flag and a live dialog. After onDestroy the dialog is null,
		// so the public setters return early.
		return mCanDialogShow && mPickerDialog != null;
	}

	/**
	 * 设置是否可以触摸消失, dialog是否可以取消
	 */
	public void setCancelable(boolean cancelable) {
		if (!canShow())
			return;
		mPickerDialog.setCancelable(cancelable);
	}

	/**
	 * 设置是否可以循环滚动
	 */
	public void setScrollLoop(boolean canLoop) {
		if (!canShow())
			return;
		// Looping applies to all six pickers alike.
		mPvMode.setCanScrollLoop(canLoop);
		mPvPara.setCanScrollLoop(canLoop);
		mPvBeginHour.setCanScrollLoop(canLoop);
		mPvBeginMinute.setCanScrollLoop(canLoop);
		mPvEndHour.setCanScrollLoop(canLoop);
		mPvEndMinute.setCanScrollLoop(canLoop);
	}

	/**
	 * 设置滚动选项的时候是否可以伴有滚动动画
	 */

	public void setCanShowAnim(boolean canShowAnim) {
		if (!canShow())
			return;
		mPvMode.setCanShowAnim(canShowAnim);
		mPvPara.setCanShowAnim(canShowAnim);
		mPvBeginHour.setCanShowAnim(canShowAnim);
		mPvBeginMinute.setCanShowAnim(canShowAnim);
		mPvEndHour.setCanShowAnim(canShowAnim);
		mPvEndMinute.setCanShowAnim(canShowAnim);
	}

	/**
	 * Dismisses the dialog and frees each picker. A second call does nothing because the dialog
	 * reference is already null.
	 */
	public void onDestroy() {
		if (mPickerDialog != null) {
			mPickerDialog.dismiss();
			mPickerDialog = null;
			mPvMode.onDestroy();
			mPvPara.onDestroy();
			mPvBeginHour.onDestroy();
			mPvBeginMinute.onDestroy();
			mPvEndHour.onDestroy();
			mPvEndMinute.onDestroy();
		}
	}
}
