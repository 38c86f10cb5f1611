/*
 * Builds an expandable menu of device commands from an XML asset and carries each command out over
 * a BLE link, one child row per command. InitPage turns each CmdGroup node into a group and each
 * recognised child node into an item object. The adapter shows these and hides pure read items. A
 * tap goes through onChildClick and executeCmd to the item's own method, which runs the exchange
 * on a worker thread and reports the result by broadcasting an intent that carries either text or
 * a string resource ID. A read-all pass walks every group to refresh the shown values, and
 * mReadAllLock blocks taps while it runs; all items share mCmdDspMsg and mUIHandler for posting
 * results.
 */
package com.daltenix.Vertex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.IXRENO.BLEUtility.BLEUtility;
import com.IXRENO.BLEUtility.BLEUtilityException;
import com.UI.Input.ColorPickerDialog;
import com.UI.Input.ColorSeekbarDialog;
import com.UI.Input.DMXBytePicker;
import com.UI.Input.MidiEnpNotePicker;
import com.UI.Input.MidiEnpPicker;
import com.UI.Input.MidiEnpSpeedPicker;
import com.UI.Input.Number3SeekbarDialog;
import com.UI.Input.NumberSeekbarDialog;
import com.UI.Input.SchedulePicker;
import com.UI.Utility.CmdProcObj;
import com.UI.Utility.MyLog;
import com.UI.Utility.UIUtility;
import com.UI.font.FontelloTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The fragment owns the parsed menu through mAdapter. It also keeps its own references to the
 * toggle items and the read-all item, so the read-all pass and the post-connect hook can reach
 * them without walking the tree.
 */
public class ExpandaListActivity extends Fragment {
	private final String mTag = "ExpandaListActivity";
	private final int C_ModeMapCnt = 3;
	/**
	 * All three language variants name the same asset, so InitPage loads one menu whatever
	 * language it picks.
	 */
	public static final String C_XmlFile_US = "Vertex_Commands.xml";
	public static final String C_XmlFile_ZH = "Vertex_Commands.xml";
	public static final String C_XmlFile_JA = "Vertex_Commands.xml";
	/**
	 * This is the only action mMsgReceiver handles; any sender of it makes the list redraw from
	 * the current item state.
	 */
	public static final String ACTION_UPDATELIST = "com.daltenix.ExpandaListActivity.UPDATELIST";
	private AnimatedExpandableListView mListView;
	private ExampleAdapter mAdapter;
	/**
	 * readAllStep counts the reads done in the current pass, and InitPage counts readAllMaxStep.
	 * Progress is step*100/max, so 7 of 28 shows 25%.
	 */
	private int readAllStep;
	private int readAllMaxStep;

	/**
	 * Wall-clock millis of the last clock sync; starting at 0 makes the first f_CheckSyncRTC call
	 * send at once.
	 */
	private long gSyncTime =0;
	private boolean bSyncRTCOn =true;

	/**
	 * Only getGroupView reads this; changeTheme redraws the list so a new value takes effect.
	 */
	public boolean darkTheme =false;

	/**
	 * Maps a mode number to its label. Schedule read-back turns the number into the label, the
	 * write path searches the labels back to the number, and SchedulePicker receives the map, so
	 * all three must agree.
	 */
	private static SparseArray<String> mModeMap = new SparseArray<String>();
	/**
	 * Used only when decoding EnvelopConfig; a value other than 0 or 1 formats as "null". The
	 * write side turns only "ON" into 1, so any other text is sent as 0.
	 */
	private static SparseArray<String> mOnOffMap;

	static {
		mModeMap.put(0, "OFF");
		mModeMap.put(1, "BT");
		mModeMap.put(2, "AMBI");

		mOnOffMap =new SparseArray<String>();
		mOnOffMap.put(0, "OFF");
		mOnOffMap.put(1, "ON");
	}

	/**
	 * View holder for group rows, stored in the row view's tag so recycled rows skip findViewById.
	 */
	private static class GroupHolder {
		TextView mGroupTitle;
		TextView mGroupRespStatus;
		FontelloTextView mGroupIcon;
	}

	/**
	 * View holder for child rows. The layout has a normal panel and a second panel;
	 * getRealChildView always shows the normal one and hides the other.
	 */
	private static class ChildHolder {
		TextView mTitle;
		TextView mRespTitle;
		FontelloTextView mIcon;
		CheckBox mCheckBox;
		View mChildCEC;
		View mChildNormal;
		FontelloTextView mbtnCEC1;
		FontelloTextView mbtnCEC2;
		FontelloTextView mbtnCEC3;
		FontelloTextView mbtnCEC4;
		MaterialRippleLayout mbtnCECLay1;
		MaterialRippleLayout mbtnCECLay2;
		MaterialRippleLayout mbtnCECLay3;
		MaterialRippleLayout mbtnCECLay4;
	}

	/**
	 * Base of every child row. mID is the item's position in the parent's items list, because
	 * InitPage numbers all child kinds with one counter. mCommand is the command to send for plain
	 * write and read items, but the current value in display form for edit items.
	 */
	public abstract class ChildItem {
		public GroupItem mParentItem = null;
		public int mID = -1;
		public String mTitle;
		public String mCommand = "";
	}

	/**
	 * One choice among the write items of a group, behaving like a radio button: a confirmed write
	 * clears the check on every sibling and checks this one.
	 */
	private class ChildWrtChkItem extends ChildItem {
		private String mTag = "ChildWrtChkItem";
		public boolean mBIsChecked = false;
		public String mCommandResOK = "";
		public String mCommandResSWForce = "";

		/**
		 * The progress broadcast is sent on the calling thread before the worker starts, so this
		 * must be called from the UI side. The reply is compared first with the OK text, then with
		 * the force text; any other reply is shown raw.
		 */
		public void doWriteCmdAndReadRsp() {
			MyLog.d(mTag, "ChildWrtChkItem doWriteCmdAndReadRsp begin");
			broadCast_MsgID("ACTION_PROGRESS_MSG", R.string.popSendCmdStart);

			new Thread() {
				public void run() {
					String Res = "";

					// Commands starting with "app:" are kept in the local settings store instead
					// of going to the device. The key is the text before the first space and the
					// value is the whole command, so "app:Mode Dark" is stored under "app:Mode".
					// Success is assumed by copying the OK text into Res.
					if ((mCommand.length() >= 5) && (mCommand.substring(0, 4).equals("app:"))){
						DalteNixSetting.setStrData(mCommand.split(" ")[0], mCommand);
						Res = mCommandResOK;
					} else {
						// When calCRC gives null, Res stays empty. That counts as success only if
						// the configured OK text is also empty; otherwise the empty reply is
						// popped.
						byte[] respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mCommand, true));
						byte[] RespData = CmdProcObj.calCRC(respBuf, true);
						if (RespData != null) {
							Res = new String(RespData);
						}
					}

					// The group's read item lists replies, each with a refWmdID naming the write
					// item that produces it. The entry matching this item's mID supplies the new
					// group status text. Every refWmdID in that list must parse as an integer, or
					// parseInt throws on this worker thread.
					if (Res.equals(mCommandResOK)) {
						ChildReadItem childReadcmd = mParentItem.getReadItem();
						ReadCmdStructur readCmdObj = null;
						if (childReadcmd != null) {
							for (ReadCmdStructur readRes : childReadcmd.mCommandResColl) {
								if (Integer.parseInt(readRes.mRefWrtCmdID) == mID) {
									readCmdObj = readRes;
									break;
								}
							}
						}
						if (readCmdObj != null) {
							if (readCmdObj.mResponseTitleString != null) {
								mParentItem.mGroupResponse = readCmdObj.mResponseTitleString;
							} else {
								mParentItem.mGroupResponse = "";
							}
						}
						// Siblings are cleared before this item is checked; in the reverse order
						// the loop would clear this item too.
						mParentItem.unCheckAllWrtChild();
						mParentItem.mBIsOutofDate = false;
						mBIsChecked = true;

						// For opmode replies, moving between the IDs below 2 and those from 2 up
						// starts a 25-second countdown: going from 1 to 3 triggers it, 0 to 1 does
						// not. The test reads the old mSelID, so it must stay ahead of the
						// assignment below.
						if ((mCommandResOK.length() >= 6) && (mCommandResOK.substring(0, 6).equals("opmode"))){
							if (((mParentItem.mSelID < 2) && (mID >=2)) || ((mParentItem.mSelID >= 2) && (mID < 2))) {
								mDelayTime = 25;
								mDelayMsg = "Wait reboot";
								new f_DelayMsg().start();
							}
						}

						mParentItem.mSelID = mID;

						// Result broadcasts are posted to mUIHandler so they are sent from its
						// thread rather than from this worker.
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
							}
						});
					} else if (Res.equals(mCommandResSWForce)) {
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_SwForce);
							}
						});
					} else {
						// The posted runnable reads the shared mCmdDspMsg when it runs, not when
						// it is posted.
						mCmdDspMsg = Res;
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
							}
						});
					}
				};
			}.start();
		}
	}

	/**
	 * Writes exactly like its parent; only the row display differs, showing one of two icon
	 * strings by check state instead of a checkbox.
	 */
	private class ChildWrtItem extends ChildWrtChkItem {
		public String mCheckedIcon = "";
		public String mUnCheckedIcon = "";

		private ChildWrtItem() {
		}

		public String getIcon() {
			if (mBIsChecked) {
				return mCheckedIcon;
			} else {
				return mUnCheckedIcon;
			}
		}
	}

	/**
	 * An item that carries a value. mPreCmd is the command prefix, and mCommand holds the current
	 * value in the text form mInType dictates, such as "r_g_b" for colours. doReadRsp turns device
	 * hex into that form, doIt lets the user edit it, and doWriteCmdAndReadRsp turns it back into
	 * hex after the prefix.
	 */
	private class ChildWrtEditItem extends ChildItem {
		private String mTag = "ChildWrtEditItem";
		public String mIcon = "";
		public String mPreCmd = "";
		public String mCommandRes = "";
		public String mInTitle = "";
		public String mInType = "";
		/**
		 * These flags come from the XML as text; only the exact string "false" turns them off.
		 */
		public String mCanDsp ="true";
		public String mCanRead ="true";
		/**
		 * Limits handed to the numeric dialogs. The colour seekbar branches of doIt also use
		 * mInMax as the alpha of the starting colour.
		 */
		public int mInMax;
		public int mInMin;

		private ChildWrtEditItem() {
		}

		/**
		 * Short values are shown whole. Longer ones keep leading words while the running length
		 * plus the next word stays within 20. For example, "alpha beta gamma delta epsilon"
		 * becomes " alpha beta gamma": the lengths go 6, 11, 17, then 17+5 exceeds 20. Each word
		 * brings a leading space, and a first word over 20 characters leaves "".
		 */
		public String getStatusTitle() {
			String tempTitle = "";
			if (mCanDsp.equals("false")) return "";

			if (mCommand.length() > 20) {
				String[] words = mCommand.split(" ");
				for (String word : words) {
					if ((tempTitle.length() + word.length()) <= 20) {
						tempTitle = String.format("%s %s", tempTitle, word);
					}else {
						break;
					}
				}
			} else {
				tempTitle = mCommand;
			}
			return tempTitle;
		}

		/**
		 * Runs synchronously on the read-all thread. The reply must contain mPreCmd; what remains
		 * after removing it is a hex payload, decoded into mCommand according to mInType. A reply
		 * without the prefix leaves mCommand unchanged.
		 */
		public void doReadRsp () {
			if (mCanRead.equals("false")) return;

			MyLog.d(mTag, "ChildWrtEditItem doReadRsp begin");
			if ((mPreCmd.length() >= 5) && (mPreCmd.substring(0, 4).equals("app:"))){
				mCommand = DalteNixSetting.getStrData(mPreCmd);
			} else {
				byte[] rtnData_buf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mPreCmd, false));
				byte[] rtnData = CmdProcObj.calCRC(rtnData_buf, true);
				String strData = rtnData != null ? new String(rtnData) : "";

				if (strData.contains(mPreCmd)) {
					strData = strData.replace(mPreCmd, "");
					if (mInType.equals("NumberSeekbar1")) {
						mCommand = strData;
					} else if (mInType.equals("ColorPicker")) {
						int r = Integer.parseInt(strData.substring(0, 2), 16);
						int g = Integer.parseInt(strData.substring(2, 4), 16);
						int b = Integer.parseInt(strData.substring(4, 6), 16);
						mCommand = String.format("%d_%d_%d", r, g, b);
					} else if (mInType.equals("ColorSeekbar3")) {
						int r = Integer.parseInt(strData.substring(0, 2), 16);
						int g = Integer.parseInt(strData.substring(2, 4), 16);
						int b = Integer.parseInt(strData.substring(4, 6), 16);
						mCommand = String.format("%d_%d_%d", r, g, b);
					} else if (mInType.equals("NumberSeekbar3")) {
						int r = Integer.parseInt(strData.substring(0, 2), 16);
						int g = Integer.parseInt(strData.substring(2, 4), 16);
						int b = Integer.parseInt(strData.substring(4, 6), 16);
						mCommand = String.format("%d_%d_%d", r, g, b);
					} else if (mInType.equals("ColorSeekbar2")) {
						int r = Integer.parseInt(strData.substring(0, 2), 16);
						int b = Integer.parseInt(strData.substring(2, 4), 16);
						mCommand = String.format("%d_%d", r, b);
					} else if( mInType.equals("Schedule") ) {
						int mode = Integer.parseInt(strData.substring(0, 2), 16);
						int h1 = Integer.parseInt(strData.substring(2, 4), 16);
						int m1 = Integer.parseInt(strData.substring(4, 6), 16);
						int h2 = Integer.parseInt(strData.substring(6, 8), 16);
						int m2 = Integer.parseInt(strData.substring(8, 10), 16);
						int r = Integer.parseInt(strData.substring(10, 12), 16);
						int g = Integer.parseInt(strData.substring(12, 14), 16);
						int b = Integer.parseInt(strData.substring(14, 16), 16);
						mCommand = String.format("%s %d:%02d~%d:%02d %d_%d_%d",
								mModeMap.get(mode), h1, m1, h2, m2, r, g, b);
					} else if( mInType.equals("DMXByte") ) {
						int dmx1 = Integer.parseInt(strData.substring(0, 2), 16);
						int dmx2 = Integer.parseInt(strData.substring(2, 4), 16);
						int dmx3 = Integer.parseInt(strData.substring(4, 6), 16);
						int dmx4 = Integer.parseInt(strData.substring(6, 8), 16);
						String strTmp1 = dmx1 == 255 ?"N" :String.format("%d", dmx1);
						String strTmp2 = dmx2 == 255 ?"N" :String.format("%d", dmx2);
						String strTmp3 = dmx3 == 255 ?"N" :String.format("%d", dmx3);
						String strTmp4 = dmx4 == 255 ?"N" :String.format("%d", dmx4);
						mCommand = String.format("%s_%s_%s_%s", strTmp1, strTmp2, strTmp3, strTmp4);
					} else if( mInType.equals("EnvelopConfig")) {
						int OnOff = Integer.parseInt(strData.substring(0, 2), 16);
						int Port = Integer.parseInt(strData.substring(2, 4), 16);
						int Channel = Integer.parseInt(strData.substring(4, 6), 16);
						int Rate = Integer.parseInt(strData.substring(6, 8), 16);
						int Attack = Integer.parseInt(strData.substring(8, 12), 16);
						int Recovery = Integer.parseInt(strData.substring(12, 16), 16);
						mCommand = String.format("%s_%d_%d_%d_%d_%d",
								mOnOffMap.get(OnOff), Port, Channel, Rate, Attack, Recovery);
					} else if( mInType.equals("EnvelopSpeed")) {
						int Port = Integer.parseInt(strData.substring(0, 2), 16);
						int Channel = Integer.parseInt(strData.substring(2, 4), 16);
						int Tempo = Integer.parseInt(strData.substring(4, 6), 16);
						int Length = Integer.parseInt(strData.substring(6, 8), 16);
						mCommand = String.format("%d_%d_%d_%d",
								Port, Channel, Tempo, Length);
					} else if( mInType.equals("EnvelopNote")) {
						int Port = Integer.parseInt(strData.substring(0, 2), 16);
						int Channel = Integer.parseInt(strData.substring(2, 4), 16);
						int Pitch = Integer.parseInt(strData.substring(4, 6), 16);
						int Velocity = Integer.parseInt(strData.substring(6, 8), 16);
						mCommand = String.format("%d_%d_%d_%d",
								Port, Channel, Pitch, Velocity);
					} else {
						char lastch = mPreCmd.charAt(mPreCmd.length() - 1);
						if (lastch == '$') {
							mCommand = strData;
						}
					}
				}
			}
		}

		/**
		 * Encodes mCommand for the device according to mInType, sends it on a worker thread and
		 * compares the CRC-checked reply with mCommandRes. The file transfer, plain and EDID
		 * branches run their own exchanges and return with their own messages. The rest fall
		 * through to the common reply check at the end.
		 */
		public void doWriteCmdAndReadRsp() {
			new Thread() {
				public void run() {
					int maxFileCnt =0;

					// Prefixes starting with "app:" store the value locally under the whole prefix
					// and report success without any device exchange.
					if ((mPreCmd.length() >= 5) && (mPreCmd.substring(0, 4).equals("app:"))){
						DalteNixSetting.setStrData(mPreCmd, mCommand);
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
							}
						});
						return;
					}

					broadCast_MsgID("ACTION_PROGRESS_MSG", R.string.popSendCmdStart);

					byte[] respBuf = null;
					if( mInType.equals("NumberSeekbar1")) {
						String sendarg = mPreCmd + mCommand;
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("ColorPicker") ) {
						String[] argv = mCommand.split("_");
						int r = Integer.parseInt(argv[0], 10);
						int g = Integer.parseInt(argv[1], 10);
						int b = Integer.parseInt(argv[2], 10);
						String sendarg = String.format("%s%02x%02x%02x", mPreCmd, r, g, b);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("ColorSeekbar3") ) {
						String[] argv = mCommand.split("_");
						int r = Integer.parseInt(argv[0], 10);
						int g = Integer.parseInt(argv[1], 10);
						int b = Integer.parseInt(argv[2], 10);
						String sendarg = String.format("%s%02x%02x%02x", mPreCmd, r, g, b);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("NumberSeekbar3") ) {
						String[] argv = mCommand.split("_");
						int r = Integer.parseInt(argv[0], 10);
						int g = Integer.parseInt(argv[1], 10);
						int b = Integer.parseInt(argv[2], 10);
						String sendarg = String.format("%s%02x%02x%02x", mPreCmd, r, g, b);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("ColorSeekbar2") ) {
						String[] argv = mCommand.split("_");
						int r = Integer.parseInt(argv[0], 10);
						int b = Integer.parseInt(argv[1], 10);
						String sendarg = String.format("%s%02x%02x", mPreCmd, r, b);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("Schedule") ) {
						// Separators become spaces and the text is uppercased, so "bt 7:00~8:00
						// 255_0_0" splits into BT, 7, 00, 8, 00, 255, 0, 0. That matches label
						// index 1 and gives the prefix plus "0107000800ff0000", the same payload
						// doReadRsp decodes.
						String[] argv = mCommand.replace(":", " ").replace("~", " ").replace("_", " ").toUpperCase().split(" ");
						int mode;
						// C_ModeMapCnt must equal the number of entries in mModeMap; the loop index
						// is the mode number that gets sent.
						for(mode =0; mode < C_ModeMapCnt; mode++) {
							if( mModeMap.get(mode).equals(argv[0]) ) {
								break;
							}
						}
						// The loop ran past the last label, so the first word matched no mode.
						if( mode >= C_ModeMapCnt ) {
							mCmdDspMsg = "Mode Error";
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
								}
							});
							return;
						}
						int h1 = Integer.parseInt(argv[1], 10);
						int m1 = Integer.parseInt(argv[2], 10);
						int h2 = Integer.parseInt(argv[3], 10);
						int m2 = Integer.parseInt(argv[4], 10);

						int r = Integer.parseInt(argv[5], 10);
						int g = Integer.parseInt(argv[6], 10);
						int b = Integer.parseInt(argv[7], 10);
						String sendarg = String.format("%s%02x%02x%02x%02x%02x%02x%02x%02x",
								mPreCmd, mode, h1, m1, h2, m2, r, g, b);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("DMXByte") ) {
						String[] argv = mCommand.split("_");
						// "N" stands for 255, undoing the read-back mapping.
						int dmx1 = argv[0].equals("N") ?255 : Integer.parseInt(argv[0], 10);
						int dmx2 = argv[1].equals("N") ?255 : Integer.parseInt(argv[1], 10);
						int dmx3 = argv[2].equals("N") ?255 : Integer.parseInt(argv[2], 10);
						int dmx4 = argv[3].equals("N") ?255 : Integer.parseInt(argv[3], 10);
						String sendarg = String.format("%s%02x%02x%02x%02x",
								mPreCmd, dmx1, dmx2, dmx3, dmx4);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("EnvelopConfig")) {
						String[] argv = mCommand.split("_");
						int OnOff = argv[0].equals("ON") ?1 : 0;
						int Port = Integer.parseInt(argv[1], 10);
						int Channel = Integer.parseInt(argv[2], 10);
						int Rate = Integer.parseInt(argv[3], 10);
						int Attack = Integer.parseInt(argv[4], 10);
						int Recovery = Integer.parseInt(argv[5], 10);
						// Attack and Recovery go out as four hex digits, so an Attack of 300
						// becomes "012c". This mirrors the sixteen-digit layout doReadRsp expects.
						String sendarg = String.format("%s%02x%02x%02x%02x%04x%04x",
								mPreCmd, OnOff, Port, Channel, Rate, Attack, Recovery);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("EnvelopSpeed")) {
						String[] argv = mCommand.split("_");
						int Port = Integer.parseInt(argv[0], 10);
						int Channel = Integer.parseInt(argv[1], 10);
						int Tempo = Integer.parseInt(argv[2], 10);
						int Length = Integer.parseInt(argv[3], 10);
						String sendarg = String.format("%s%02x%02x%02x%02x",
								mPreCmd, Port, Channel, Tempo, Length);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("EnvelopNote")) {
						String[] argv = mCommand.split("_");
						int Port = Integer.parseInt(argv[0], 10);
						int Channel = Integer.parseInt(argv[1], 10);
						int Pitch = Integer.parseInt(argv[2], 10);
						int Velocity = Integer.parseInt(argv[3], 10);
						String sendarg = String.format("%s%02x%02x%02x%02x",
								mPreCmd, Port, Channel, Pitch, Velocity);
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
					} else if( mInType.equals("ToFileTxt") ) {
						byte[] FileCntBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mPreCmd, false)), true);
						String strRes = FileCntBuf != null ? new String(FileCntBuf) : "";
						boolean writeFileError = true;

						if (strRes.equals("ok")) {
							FileCntBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC("rptget", false)), true);

							String strTmp = FileCntBuf != null ? new String(FileCntBuf) : "";
							// The file name is mCommand (which doIt set to a timestamp), plus the
							// text of the first chunk up to its first carriage return, plus
							// ".txt". The whole first chunk is still written into the file.
							String[] prstStr = strTmp.split("\r");
							File file;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand+prstStr[0]+".txt");
							} else {
								file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand+prstStr[0]+".txt");
							}
							FileOutputStream outputStream = null;
							boolean writeOK = false;
							boolean readError = false;

							try {
								outputStream = new FileOutputStream(file);
								outputStream.write(FileCntBuf);

								boolean writeCmpLt = false;
								// A null chunk makes write throw, and the catch turns that into a
								// failed write.
								while(!writeCmpLt) {
									FileCntBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC("rptget", false)), true);
									strRes = FileCntBuf != null ? new String(FileCntBuf) : "";
									if( strRes.equals("ok") ) {
										writeCmpLt = true;
									} else if( strRes.equals("exeerr") || strRes.equals("unsupport") || strRes.equals("Timeout") ) {
										writeCmpLt = true;
										readError = true;
									} else {
										outputStream.write(FileCntBuf);
									}
								}
								outputStream.flush();
								writeOK = true;
							} catch (Exception e) {
								writeOK = false;
							} finally {
								try {
									outputStream.close();
								} catch (Exception e) {
									writeOK = false;
								}
							}
							// writeFileError starts true, and only a completed file write replaces
							// it with the read result, so either kind of failure shows the upload
							// error.
							if (writeOK) {
								writeFileError = readError;
							}
						}
						if (!writeFileError) {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
								}
							});
						} else {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_UpLoadErr);
								}
							});
						}
						return;
					} else if( mInType.equals("ToFileBin") ) {
						byte[] FileCntBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mPreCmd, false)), true);
						String strRes = FileCntBuf != null ? new String(FileCntBuf) : "";
						int fileSize = 0;
						boolean readError = false;
						boolean writeFileError = true;

						if (strRes.contains(mPreCmd)) {
							fileSize = Integer.parseInt(strRes.replace(mPreCmd, ""), 16);
							if ((fileSize == 0xffff) || (fileSize == 0)) {
								mUIHandler.post(new Runnable() {
									@Override
									public void run() {
										broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_NoData);
									}
								});
								return;
							}
						} else {
							readError = true;
						}
						File file;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand+".bin");
						} else {
							file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand+".bin");
						}
						if ((fileSize != 0) && !readError) {
							FileOutputStream outputStream = null;
							boolean writeOK = false;
							try {
								outputStream = new FileOutputStream(file);
								// 2-byte size header, then the 14 bytes of the device file header
								outputStream.write((byte)((fileSize >> 8) & 0xff));
								outputStream.write((byte)(fileSize & 0xff));
								// The header command is "fhead" followed by mPreCmd without its
								// first five characters, and the file ID is the hex after the '$'.
								String HdCmd = String.format("%s%s", "fhead", mPreCmd.substring(5));
								int cmdID = Integer.parseInt(mPreCmd.split("[$]")[1], 16);
								byte[] headBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(HdCmd, false)), true);
								String strHead = headBuf != null ? new String(headBuf) : "";
								if (strHead.contains(HdCmd)) {
									// Characters 8 to 35 of the header reply give 28 hex digits,
									// which are the fourteen header bytes.
									for (int i = 8; i < 36; i += 2) {
										outputStream.write((byte) Integer.parseInt(strHead.substring(i, i + 2), 16));
									}
								} else {
									readError = true;
								}

								int rdOffset = 0;
								while ((fileSize != 0) && !readError) {
									// Each frd request is eight bytes: "frd.", the ID, a
									// big-endian 16-bit offset and a count of at most 48. The
									// reply must echo those eight bytes, with the data from index
									// 8. A 100-byte file is fetched as 48, 48 and 4 bytes at
									// offsets 0, 48 and 96.
									int rwCnt = fileSize >= 48 ? 48 : fileSize;
									ByteArrayOutputStream outputStrm = new ByteArrayOutputStream();
									try {
										outputStrm.write("frd.".getBytes());
									} catch (IOException e) {
										e.printStackTrace();
									}
									outputStrm.write((byte)cmdID);
									outputStrm.write((byte)((rdOffset >>8) &0xff));
									outputStrm.write((byte)(rdOffset &0xff));
									outputStrm.write((byte)rwCnt);
									byte[] frdBuf = outputStrm.toByteArray();
									byte[] CmdRsp = CmdProcObj.calHexCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addHexCRC(frdBuf, true)), true);
									// Any mismatch in the echoed bytes sets readError, which ends
									// the loop before more data is written.
									for (int i = 0; i < 8; i++) {
										if (frdBuf[i] != CmdRsp[i]) {
											readError = true;
										}
									}
									if (!readError) {
										for (int i = 8; i < rwCnt + 8; i++) {
											outputStream.write(CmdRsp[i]);
										}
										rdOffset += rwCnt;
										fileSize -= rwCnt;
									}
								}
								outputStream.flush();
								writeOK = true;
							} catch (Exception e) {
								writeOK = false;
							} finally {
								try {
									outputStream.close();
								} catch (Exception e) {
									writeOK = false;
								}
							}
							if (writeOK) {
								writeFileError = readError;
							}
						} else {
							writeFileError = readError;
						}
						if (!writeFileError) {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
								}
							});
						} else {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_UpLoadErr);
								}
							});
						}
						return;
					} else if( (mInType.equals("FromFileBin") || mInType.equals("FromDrumRec")) ) {
						File file;
						int lfSize =0;
						byte[] fHeadBuf = new byte[16];
						byte[] wrBuf = new byte[48];
						boolean wrError =false;

						if( mInType.equals("FromDrumRec") ) {
							try {
								f_DrumRecToBinFile();
							} catch (IOException e) {
								e.printStackTrace();
								wrError =true;
							}
							file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand+".bin");
						} else {
							file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand);
						}
						InputStream inputStream = null;
						if (file.exists()) {
							try {
								inputStream = new FileInputStream(file);
								// available() stands in for the file size. Files of sixteen bytes
								// or fewer are refused, and after the header is read, lfSize is
								// the payload length.
								lfSize = inputStream.available();
								if (lfSize > 16) {
									lfSize -= inputStream.read(fHeadBuf);
								} else {
									wrError =true;
								}

							} catch (FileNotFoundException e) {
								e.printStackTrace();
								wrError =true;
							} catch (IOException e) {
								e.printStackTrace();
								wrError =true;
							}
						} else {
							wrError =true;
						}

						int cmdID =Integer.parseInt(mPreCmd.split("[$]")[1], 16);

						String strCmd = "fsmax$";
						byte[] maxFileCntBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(strCmd, false)), true);
						String strFileCnt = maxFileCntBuf != null ? new String(maxFileCntBuf) : "";

						// "fsmax$" reports capacity in 512-byte blocks, less the sixteen header
						// bytes, so a reply of 4 allows 2032 bytes. With no usable reply the limit
						// is 1.
						maxFileCnt =1;
						if (strFileCnt.contains(strCmd)){
							strFileCnt = strFileCnt.replace(strCmd, "");
							maxFileCnt = Integer.parseInt(strFileCnt, 16);
							maxFileCnt = maxFileCnt *512 - 16;
						}
						if (lfSize > maxFileCnt) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_FileTooLarge);
								}
							});
							return;
						}

						int wrOffset =0;
						// Only a header whose bytes 2 to 4 hold the expected values is sent. The
						// slot is first erased with "ferase" plus the prefix after its fifth
						// character. Each device reply counts as success only when its bytes 3 and
						// 4 hold the two fixed values tested here.
						if (!(wrError) && (lfSize != 0) && (fHeadBuf[2] == 0x52) && (fHeadBuf[3] == 0x65) && (fHeadBuf[4] == 0x63) ) {
							String eBackCmd="ferase" + mPreCmd.substring(5);
							byte[] backBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(eBackCmd, false));
							if ((backBuf[3] != 0x6f) || (backBuf[4] != 0x6b)){
								wrError = true;
							}

							while ((lfSize != 0) && !(wrError)){
								int rwCnt =0;
								int readCnt =0;

								// Payload goes out in 48-byte chunks. The last, shorter chunk gets
								// a buffer of its exact size so that read fills it completely.
								if (lfSize >= 48){
									rwCnt =48;
								} else {
									wrBuf = new byte[lfSize];
									rwCnt = lfSize;
								}
								try {
									readCnt = inputStream.read(wrBuf);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									readCnt =0;
									wrError =true;
								} catch (IOException e) {
									e.printStackTrace();
									readCnt =0;
									wrError =true;
								}

								if (readCnt != 0){
									// Each fwr packet is "fwr.", the ID, a big-endian 16-bit
									// offset, the byte count and the data. The offset advances by
									// what was read, so a 100-byte payload goes at offsets 0, 48
									// and 96.
									ByteArrayOutputStream outputStrm = new ByteArrayOutputStream();
									try {
										outputStrm.write("fwr.".getBytes());
									} catch (IOException e) {
										e.printStackTrace();
									}
									outputStrm.write((byte)cmdID);
									outputStrm.write((byte)((wrOffset >>8) &0xff));
									outputStrm.write((byte)(wrOffset &0xff));
									outputStrm.write((byte)readCnt);
									outputStrm.write(wrBuf,0,rwCnt);
									byte[] frdBuf = outputStrm.toByteArray();
									byte[] CmdRsp = BLEUtility.getInstance().writeCmd(CmdProcObj.addHexCRC(frdBuf, true));
									if ((CmdRsp[3] != 0x6f) || (CmdRsp[4] != 0x6b)){
										wrError = true;
									}
									wrOffset +=readCnt;
									lfSize -=readCnt;
								} else {
									wrError = true;
								}
							}
							try {
								inputStream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								wrError =true;
							} catch (IOException e) {
								e.printStackTrace();
								wrError =true;
							}
						} else {
							wrError =true;
							try {
								if (inputStream != null) inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// After the data, the prefix plus the byte total as four hex digits is
						// sent, then "fhead" with header bytes 2 to 15 in hex. This is the same
						// layout the binary download writes (two size bytes, then fourteen header
						// bytes), so a downloaded file can be sent back. Negative bytes print as
						// their unsigned two-digit form.
						if ((wrOffset != 0) && !(wrError)){
							String HdCmd = String.format("%s%04x", mPreCmd, wrOffset);
							byte[] CmdRsp = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(HdCmd, false));
							if ((CmdRsp[3] != 0x6f) || (CmdRsp[4] != 0x6b)){
								wrError = true;
							}
							HdCmd = String.format("%s%s%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", "fhead",
									mPreCmd.substring(5),
									fHeadBuf[2],fHeadBuf[3],fHeadBuf[4],fHeadBuf[5],fHeadBuf[6],fHeadBuf[7],fHeadBuf[8],fHeadBuf[9],
									fHeadBuf[10],fHeadBuf[11],fHeadBuf[12],fHeadBuf[13],fHeadBuf[14],fHeadBuf[15]);
							CmdRsp = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(HdCmd, false));
							if ((CmdRsp[3] != 0x6f) || (CmdRsp[4] != 0x6b)){
								wrError = true;
							}
						} else {
							wrError =true;
						}
						// The converted file is removed after every attempt that gets this far,
						// whether or not the upload worked; the too-large exit returns before
						// reaching here.
						if (mInType.equals("FromDrumRec") ) {
							file.delete();
						}
						if (!wrError) {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
								}
							});
						} else {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_DownloadErr);
								}
							});
						}
						return;
					} else if( mInType.equals("None") || mInType.equals("Confirm") ) {
						respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mPreCmd, false));
						if( (respBuf[3] == 0x6f) && (respBuf[4] == 0x6b) ) {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
								}
							});
						} else {
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgID("ACTION_POP_MSG", R.string.AlertDlgMsg_ExeError);
								}
							});
						}
						return;
					} else if( (mPreCmd.length() >= 12) && (mPreCmd.substring(0, 11).equals("edidbufget$")) ){
						ByteArrayOutputStream outputStrm = new ByteArrayOutputStream();
						respBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mPreCmd, false)), true);
						String strRead = respBuf != null ? new String(respBuf) : "";
						if( strRead.equals(mCommandRes) ) {
							int rAddr;
							for(rAddr =0; rAddr < 256; rAddr +=32) {
								String sendCmd = String.format("edidbufrd$%02x", rAddr);
								respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendCmd, true));
								if( respBuf[3] != 0x22 ) {
									respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendCmd, true));
								}

								if( (respBuf[3] == 0x22) && (respBuf[4] == (byte)rAddr) ) {
									for(int i=5; i < 37; i++) {
										outputStrm.write(respBuf[i]);
									}
								} else {
									break;
								}
							}
							// rAddr reaches 256 only when all eight blocks succeeded; an early
							// break leaves it lower, and the code falls through to the read error.
							if( rAddr == 256 ) {
								respBuf = outputStrm.toByteArray();
								File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand + ".bin");
								FileOutputStream outputStream = null;
								boolean writeOK = false;
								try {
									outputStream = new FileOutputStream(file);
									for(int i=0; i < 256; i++)
										outputStream.write(respBuf[i]);
									outputStream.flush();
									writeOK = true;
								} catch (Exception e) {
								} finally {
									try {
										outputStream.close();
									} catch (Exception e) {
										writeOK = false;
									}
								}
								mCmdDspMsg = writeOK ? "Write to file " + mCommand + ".bin OK" : "EDID File Write Error";
								mUIHandler.post(new Runnable() {
									@Override
									public void run() {
										broadCast_MsgString("ACTION_DSP_MSG", mCmdDspMsg);
									}
								});
								return;
							}
						}
						mCmdDspMsg = "Read EDID Error";
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
							}
						});
						return;
					} else if( (mPreCmd.length() >= 12) && (mPreCmd.substring(0, 11).equals("edidbufset$")) ){
						byte[] databuf = new byte[256];
						File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mCommand + ".bin");
						int readCnt = 0;
						if (file.exists()) {
							FileInputStream inputStream = null;
							try {
								inputStream = new FileInputStream(file);
								readCnt = inputStream.read(databuf);
								inputStream.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if( readCnt == 256 ) {
							int wAddr;
							for (wAddr =0; wAddr<256; wAddr+=32) {
								ByteArrayOutputStream outputStrm = new ByteArrayOutputStream();
								try {
									outputStrm.write("edidbufwr.".getBytes());
								} catch (IOException e) {
									e.printStackTrace();
								}
								outputStrm.write((byte)wAddr);
								outputStrm.write((byte)32);
								for(int i=0; i < 32; i++) {
									outputStrm.write(databuf[wAddr+i]);
								}
								byte[] frdBuf = outputStrm.toByteArray();
								respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addHexCRC(frdBuf, true));
								if( (respBuf[3] != 0x6f) || (respBuf[4] != 0x6b) ) {
									break;
								}
							}
							if( wAddr == 256 ) {
								respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mPreCmd, false));
								if( (respBuf[3] == 0x6f) && (respBuf[4] == 0x6b) ) {
									mUIHandler.post(new Runnable() {
										@Override
										public void run() {
											broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
										}
									});
									return;
								}
							}
						} else {
							mCmdDspMsg = "EDID File Read Error";
							mUIHandler.post(new Runnable() {
								@Override
								public void run() {
									broadCast_MsgString("ACTION_DSP_MSG", mCmdDspMsg);
								}
							});
							return;
						}
						mCmdDspMsg = "Write EDID Error";
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
							}
						});
						return;
					} else {
						// Generic input. A prefix ending in '$' gets the text appended. Otherwise
						// mCommand is a colon-separated list of hex bytes, appended as raw bytes
						// after the prefix with a space between unless the prefix ends in '.'. For
						// example, prefix "abc" and "0a:ff" send "abc", a space, 0x0a and 0xff.
						char lastch = mPreCmd.charAt(mPreCmd.length() - 1);
						if (lastch == '$') {
							String sendarg = mPreCmd + mCommand;
							respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
						} else {
							String[] hexString = mCommand.split(":");
							int intValue =0;
							ByteArrayOutputStream outputStrm = new ByteArrayOutputStream();
							try {
								outputStrm.write(mPreCmd.getBytes());
							} catch (IOException e) {
								e.printStackTrace();
							}
							if( lastch != '.' ) outputStrm.write(' ');
							boolean hexError =false;
							try {
								for(String tempHex: hexString) {
									intValue = Integer.parseInt(tempHex, 16);
									// Each part must be a single byte. "100" parses to 256 and
									// "-1" to -1, and either aborts with the hex error, as does
									// text that is not hex.
									if( (intValue < 0) || (intValue > 255) ) {
										hexError = true;
										break;
									}
									outputStrm.write((byte)intValue);
								}
							} catch (NumberFormatException e) {
								  hexError = true;
							}
							if( hexError ) {
								mCmdDspMsg = "Input Hex Error";
								mUIHandler.post(new Runnable() {
									@Override
									public void run() {
										broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
									}
								});
								return;
							}
							byte[] sendBuf = outputStrm.toByteArray();
							if( mPreCmd.equals("wrhdr") ) {
								// checksum over the data bytes after "wrhdr "
								sendBuf[9] =0;
								byte checkSum =0;
								for( byte k =6; k < sendBuf.length; k++ )
									checkSum +=sendBuf[k];
								// Setting the byte to ~(sum-1), which equals -sum, makes all data
								// bytes from index 6 add to zero modulo 256. For example, bytes 01
								// 02 03 with the slot at 0 sum to 6, so the slot becomes 0xFA, and
								// 6+250 is 256. The buffer needs at least four data bytes so that
								// index 9 exists.
								sendBuf[9] = (byte)~(--checkSum);
							}
							respBuf = BLEUtility.getInstance().writeCmd(CmdProcObj.addHexCRC(sendBuf, true));
						}
					}

					// Common tail for the value types. A match with mCommandRes clears the group's
					// out-of-date mark; otherwise the raw reply is popped, empty if the CRC check
					// gave null.
					byte[] RespData = CmdProcObj.calCRC(respBuf, true);
					String strData = "";
					if (RespData != null) {
						strData = new String(RespData);
					}
					if (strData.equals(mCommandRes)) {
						mParentItem.mBIsOutofDate = false;
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
							}
						});
					} else {
						mCmdDspMsg = strData;
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
							}
						});
					}
				};
			}.start();
		}

		/**
		 * Slot ID 0 is allowed without asking. Any other ID, read as hex after the '$', must be
		 * below the count "fcnt$" reports, so a count of 4 allows IDs 1 to 3; otherwise a lock
		 * message is shown and false is returned. The check makes a device exchange on the
		 * caller's thread.
		 */
		public boolean f_CheckFileCnt(String cmd) {
			int cmdID =Integer.parseInt(cmd.split("[$]")[1], 16);
			if( cmdID == 0 	) return true;

			byte[] maxFileCntBuf = CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC("fcnt$", true)), true);
			String strFileCnt ="";
			if (maxFileCntBuf != null) {
				strFileCnt =new String(maxFileCntBuf);
			}
			if ((strFileCnt.contains("fcnt$")) && (cmdID < Integer.parseInt(strFileCnt.replace("fcnt$", ""), 16))) {
				return true;
			}
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_SetLock);
				}
			});
			return false;
		}

		/**
		 * Converts a .rec file into the .bin layout the upload expects. The input needs a
		 * sixteen-character text header equal to the fixed string, then two bytes that are copied
		 * into the output header, then six-byte records. The output is two count bytes, six fixed
		 * characters, the two copied bytes, two ignore-count bytes and four dashes (sixteen bytes
		 * in all), then six bytes per kept record.
		 */
		public void f_DrumRecToBinFile() throws IOException {
			File recfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), this.mCommand);
			File binfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), this.mCommand + ".bin");
			RandomAccessFile rfBinFile = new RandomAccessFile(binfile, "rw");
			InputStream inputStream = null;
			int lfSize =0;
			byte[] FRecHead= new byte[16];
			byte[] CSEncrypt= new byte[2];
			byte[] datBuf= new byte[6];
			boolean wrErr =false;
			String FileHead = null;
			int wrCnt =0;

			if (recfile.exists()) {
				try {
					inputStream = new FileInputStream(recfile);
					lfSize = inputStream.available();
					// Eighteen bytes is the sixteen-byte header plus the two copied bytes, so at
					// least one more byte is needed.
					if (lfSize > 18) {
						lfSize -= inputStream.read(FRecHead);
						FileHead = new String(FRecHead);
						lfSize -= inputStream.read(CSEncrypt);
					} else {
						wrErr =true;
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					wrErr =true;
				} catch (IOException e) {
					e.printStackTrace();
					wrErr =true;
				}
			} else {
				wrErr =true;
			}

			if (!(wrErr) && (lfSize != 0) && FileHead.equals("AwowoRecV100----")) {
				// Placeholder counts; the seeks at the end overwrite them with the real totals.
				rfBinFile.writeByte((byte)((lfSize >>8) &0xff));
				rfBinFile.writeByte((byte)(lfSize &0xff));
				rfBinFile.writeByte((byte)'R');
				rfBinFile.writeByte((byte)'e');
				rfBinFile.writeByte((byte)'c');
				rfBinFile.writeByte((byte)'D');
				rfBinFile.writeByte((byte)'0');
				rfBinFile.writeByte((byte)'9');
				rfBinFile.writeByte(CSEncrypt[0]);
				rfBinFile.writeByte(CSEncrypt[1]);
				rfBinFile.writeByte((byte)0);
				rfBinFile.writeByte((byte)0);
				rfBinFile.writeByte((byte)'-');
				rfBinFile.writeByte((byte)'-');
				rfBinFile.writeByte((byte)'-');
				rfBinFile.writeByte((byte)'-');

				int ignoreCnt =0;
				while ((lfSize > 0) && !(wrErr)) {
					int rwCnt =0;
					try {
						rwCnt = inputStream.read(datBuf);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						wrErr =true;
					} catch (IOException e) {
						e.printStackTrace();
						wrErr =true;
					}
					// A short read ends the loop with the error flag set; the header counts are
					// still patched for the records already handled.
					if (rwCnt == 6) {
						int srtCh = 'P';
						// Each record is classified by byte 5, with the high nibble as key and the
						// low nibble as cmd. A pair not listed below leaves chkChar false, and the
						// record is counted in ignoreCnt instead of being written.
						int key = (datBuf[5] >> 4)&0xf;
						int cmd = datBuf[5] &0xf;
						boolean chkChar = false;

						if (cmd == 0) {
							switch (key) {
							case 1:
							case 2:
							case 3:
							case 0x07:
								srtCh = '.';
								chkChar = true;
								break;
							case 4:
							case 5:
							case 6:
								srtCh = '*';
								chkChar = true;
								break;
							case 9:
								srtCh = ',';
								chkChar = true;
								break;
							case 0x0B:
								datBuf[4] ='P';
								srtCh = 'P';
								chkChar = true;
								break;
							}
						} else if (cmd == 1) {
							switch (key) {
							case 1:
							case 0x03:
								srtCh = '&';
								chkChar = true;
								break;
							case 2:
								srtCh = '%';
								chkChar = true;
								break;
							}
						} else if (cmd == 2) {
							switch (key) {
							case 1:
							case 2:
							case 3:
								srtCh = '0';
								chkChar = true;
								break;
							}
						} else if (cmd == 3) {
							switch (key) {
							case 1:
							case 2:
							case 3:
								srtCh = '-';
								chkChar = true;
								break;
							}
						} else if (cmd == 4) {
							switch (key) {
							case 1:
							case 2:
							case 3:
								srtCh = ')';
								chkChar = true;
								break;
							}
						} else if (cmd == 5) {
							switch (key) {
							case 1:
							case 0x03:
								srtCh = '3';
								chkChar = true;
								break;
							case 2:
								srtCh = '1';
								chkChar = true;
								break;
							case 0x0B:
								datBuf[4] ='P';
								srtCh = '>';
								chkChar = true;
								break;
							}
						} else if (cmd == 6) {
							switch (key) {
							case 1:
							case 0x03:
								srtCh = ';';
								chkChar = true;
								break;
							case 2:
								srtCh = '9';
								chkChar = true;
								break;
							case 0x0B:
								datBuf[4] ='P';
								srtCh ='N';
								chkChar = true;
								break;
							}
						} else if (cmd == 7) {
							switch (key) {
							case 1:
							case 2:
							case 3:
								srtCh = '$';
								chkChar = true;
								break;
							}
						}
						// A kept record is rewritten as bytes 2, 1, 0 in that reversed order, then
						// the fixed 0x99, the mapped character and byte 4 (which some cases set to
						// 'P' beforehand).
						if (chkChar) {
							rfBinFile.writeByte(datBuf[2]);
							rfBinFile.writeByte(datBuf[1]);
							rfBinFile.writeByte(datBuf[0]);
							rfBinFile.writeByte((byte) 0x99);
							rfBinFile.writeByte(((byte) srtCh) &0xff);
							rfBinFile.writeByte(datBuf[4]);
							wrCnt +=6;
						} else {
							ignoreCnt +=1;
						}
						lfSize -=6;
					} else {
						wrErr =true;
					}
				}
				// wrCnt counts bytes and ignoreCnt counts records. Ten records of which two are
				// unmapped therefore write 48 at offset 0 and 2 at offset 10.
				rfBinFile.seek(0);
				rfBinFile.writeByte(((wrCnt >>8)&0xff));
				rfBinFile.writeByte((wrCnt &0xff));
				rfBinFile.seek(10);
				rfBinFile.writeByte(((ignoreCnt >>8)&0xff));
				rfBinFile.writeByte((ignoreCnt &0xff));

				try {
					inputStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (inputStream != null) {
				inputStream.close();
			}
			rfBinFile.close();
		}

		/**
		 * Opens the editor that fits mInType, prefilled from mCommand. Each editor's callback
		 * stores the new value in mCommand and calls doWriteCmdAndReadRsp. This runs on the UI
		 * thread, and the PCB and slot checks it makes are device exchanges on that thread.
		 */
		public void doIt() {
			char lastch = mPreCmd.charAt(mPreCmd.length() - 1);
			// Prefixes that start with "audw" and end in '$' need an "if_pcb" reply with 'P', 'C',
			// 'B' in bytes 4 to 6 and a nonzero byte 7. A null reply also shows the warning.
			if ((lastch == '$') && (mPreCmd.charAt(0) == 'a') && (mPreCmd.charAt(1) == 'u') &&
					(mPreCmd.charAt(2) == 'd') && (mPreCmd.charAt(3) == 'w')) {
				byte[] pcbcmd = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC("if_pcb", false));
				if ((pcbcmd == null) || (pcbcmd[4] != 'P') || (pcbcmd[5] != 'C') || (pcbcmd[6] != 'B') || (pcbcmd[7] == 0)) {
					AlertDialog.Builder warnAlert = new AlertDialog.Builder(mFaActivity);
					warnAlert.setTitle(R.string.AlertDlgTitle_Warn);
					warnAlert.setMessage("PCB ver not support");
					warnAlert.setPositiveButton(R.string.InputDlgOK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					warnAlert.show();
					return;
				}
			}

			if (mInType.equals("ColorPicker")) {
				String[] argv = mCommand.split("_");
				 // The stored "r_g_b" becomes an opaque colour for the dialog, and the callback
				 // splits the chosen colour back into its three channels.
				 int color = Color.argb(255,
						 Integer.parseInt(argv[0], 10),
						 Integer.parseInt(argv[1], 10),
						 Integer.parseInt(argv[2], 10));
				ColorPickerDialog cpd = new ColorPickerDialog(mFaActivity, color, mInTitle, false,
						new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								mCommand = String.format("%d_%d_%d", (color >> 16) &0xff, (color >> 8) &0xff, color &0xff);
								doWriteCmdAndReadRsp();
							}
						});
				cpd.show();
			} else if( mInType.equals("ColorSeekbar3") ) {
				 String[] argv = mCommand.split("_");
				int r = Integer.parseInt(argv[0], 10);
				int g = Integer.parseInt(argv[1], 10);
				int b = Integer.parseInt(argv[2], 10);
				// The alpha comes from mInMax, not from the stored value.
				int color = Color.argb(mInMax,
						r,
						g,
						b);
				ColorSeekbarDialog csbd = new ColorSeekbarDialog(mFaActivity, color, 3,
						new ColorSeekbarDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								mCommand = String.format("%d_%d_%d", (color >> 16) &0xff, (color >> 8) &0xff, color &0xff);
								doWriteCmdAndReadRsp();
							}
						});
				csbd.show();
			} else if( mInType.equals("ColorSeekbar2") ) {
				 String[] argv = mCommand.split("_");
				int r = Integer.parseInt(argv[0], 10);
				int b = Integer.parseInt(argv[1], 10);
				int color = Color.argb(mInMax,
						r,
						0,
						b);
				ColorSeekbarDialog cs2bd = new ColorSeekbarDialog(mFaActivity, color, 2,
						new ColorSeekbarDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								// Two-channel values are "r_b": green is fixed at 0 for the dialog
								// and dropped from the result.
								mCommand = String.format("%d_%d", (color >> 16) &0xff, color &0xff);
								doWriteCmdAndReadRsp();
							}
						});
				cs2bd.show();
			} else if( mInType.equals("NumberSeekbar3") ) {
				String[] argv = mCommand.split("_");
				 int r = Integer.parseInt(argv[0], 10);
				int g = Integer.parseInt(argv[1], 10);
				int b = Integer.parseInt(argv[2], 10);
				Number3SeekbarDialog n3sbd = new Number3SeekbarDialog(mFaActivity, r, g, b, mInMin, mInMax,
						new Number3SeekbarDialog.OnNumberChangedListener() {
							@Override
							public void numberChanged(int r,int g,int b) {
								mCommand = String.format("%d_%d_%d",r, g, b);
								doWriteCmdAndReadRsp();
							}
						});
				n3sbd.show();
			} else if( mInType.equals("NumberSeekbar1") ) {
				int value =Integer.parseInt(mCommand, 10);
				NumberSeekbarDialog nsbd = new NumberSeekbarDialog(mFaActivity, value, mInMin, mInMax,
						new NumberSeekbarDialog.OnNumberChangedListener() {
							@Override
							public void numberChanged(int value) {
								// The "fcnt$" setting asks for confirmation first. The chosen
								// value is parked in rTempData so the OK button's listener can
								// read it.
								if (!mPreCmd.equals("fcnt$")) {
									mCommand = String.format("%d", value);
									doWriteCmdAndReadRsp();
								} else {
									rTempData =value;
									AlertDialog.Builder warnAlert = new AlertDialog.Builder(mFaActivity);
									warnAlert.setTitle(R.string.AlertDlgTitle_Warn);
									warnAlert.setMessage(R.string.AlertDlgMsg_Format);
									warnAlert.setPositiveButton(R.string.InputDlgOK, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mCommand = String.format("%d", rTempData);
											doWriteCmdAndReadRsp();
										}
									});
									warnAlert.setNegativeButton(R.string.InputDlgCancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
									warnAlert.show();
								}
							}
						});
				nsbd.show();
			} else if( mInType.equals("Schedule") ) {
				SchedulePicker mSchedulePicker = new SchedulePicker(mFaActivity, new SchedulePicker.Callback() {
							@Override public void onScheduleSelected(String str_command) {
								mCommand = str_command;
								doWriteCmdAndReadRsp();
							}
						}, mCommand, mModeMap);
				mSchedulePicker.setCancelable(true);
				mSchedulePicker.setScrollLoop(true);
				mSchedulePicker.setCanShowAnim(true);
				mSchedulePicker.show();
			} else if( mInType.equals("DMXByte") ) {
				DMXBytePicker mDMXBytePicker = new DMXBytePicker(mFaActivity, new DMXBytePicker.Callback() {
							@Override public void onPickerSelected(String str_command) {
								mCommand = str_command;
								doWriteCmdAndReadRsp();
							}
						}, mCommand, mInMax);
				mDMXBytePicker.setCancelable(true);
				mDMXBytePicker.setScrollLoop(true);
				mDMXBytePicker.setCanShowAnim(true);
				mDMXBytePicker.show();
			} else if( mInType.equals("EnvelopConfig") ) {
				MidiEnpPicker mMidiEnpPicker = new MidiEnpPicker(mFaActivity, new MidiEnpPicker.Callback() {
							@Override public void onPickerSelected(String str_command) {
								mCommand = str_command;
								doWriteCmdAndReadRsp();
							}
						}, mCommand);
				mMidiEnpPicker.setCancelable(true);
				mMidiEnpPicker.setScrollLoop(false);
				mMidiEnpPicker.setCanShowAnim(true);
				mMidiEnpPicker.show();
			} else if( mInType.equals("EnvelopSpeed") ) {
				MidiEnpSpeedPicker mMidiEnpSpeedPicker = new MidiEnpSpeedPicker(mFaActivity, new MidiEnpSpeedPicker.Callback() {
							@Override public void onPickerSelected(String str_command) {
								mCommand = str_command;
								doWriteCmdAndReadRsp();
							}
						}, mCommand);
				mMidiEnpSpeedPicker.setCancelable(true);
				mMidiEnpSpeedPicker.setScrollLoop(false);
				mMidiEnpSpeedPicker.setCanShowAnim(true);
				mMidiEnpSpeedPicker.show();
			} else if( mInType.equals("EnvelopNote") ) {
				MidiEnpNotePicker mMidiEnpNotePicker = new MidiEnpNotePicker(mFaActivity, new MidiEnpNotePicker.Callback() {
							@Override public void onPickerSelected(String str_command) {
								mCommand = str_command;
								doWriteCmdAndReadRsp();
							}
						}, mCommand);
				mMidiEnpNotePicker.setCancelable(true);
				mMidiEnpNotePicker.setScrollLoop(false);
				mMidiEnpNotePicker.setCanShowAnim(true);
				mMidiEnpNotePicker.show();
			} else if( (mInType.equals("FromFileBin") || mInType.equals("FromDrumRec")) ) {
				// Lists files in the public Downloads folder whose extension (the text after the
				// last dot) is "rec" for FromDrumRec or "bin" otherwise. Names with no dot or a
				// trailing dot are left out. The chosen name goes into mCommand.
				if (!f_CheckFileCnt(mPreCmd))	return;

				final ArrayAdapter<String> Fileadapter = new ArrayAdapter<String>(mFaActivity, android.R.layout.select_dialog_singlechoice);
				String mDownloadFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

				File filePath = new File(mDownloadFile);
				File[] files = filePath.listFiles();

				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					String strFileName = file.getName();
					if (strFileName != null && strFileName.length() > 0) {
						int idx = strFileName.lastIndexOf(".");
						if (idx > -1 && idx < strFileName.length() - 1) {
							String strFileType = strFileName.substring(idx + 1);
							if( mInType.equals("FromDrumRec") ) {
								if (strFileType.equals("rec")) {
									Fileadapter.add(strFileName);
								}
							} else {
								if (strFileType.equals("bin")) {
									Fileadapter.add(strFileName);
								}
							}
						}
					}
				}
				if( Fileadapter.getCount() == 0 ) {
					mUIHandler.post(new Runnable() {
						@Override
						public void run() {
							broadCast_MsgID("ACTION_DSP_MSG", R.string.AlertDlgMsg_NoFile);
						}
					});
					return;
				}
				AlertDialog.Builder inputAlert = new AlertDialog.Builder(mFaActivity);
				inputAlert.setTitle(mInTitle);
				inputAlert.setNegativeButton(R.string.InputDlgCancel, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
				    }
				});
				inputAlert.setAdapter(Fileadapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCommand = Fileadapter.getItem(which);
						doWriteCmdAndReadRsp();
					}
				});
				inputAlert.show();
			} else if( mInType.equals("Confirm") ) {
				if (!f_CheckFileCnt(mPreCmd)) return;
				AlertDialog.Builder warnAlert = new AlertDialog.Builder(mFaActivity);
				warnAlert.setTitle(R.string.AlertDlgTitle_Warn);
				warnAlert.setMessage(mInTitle);
				warnAlert.setPositiveButton(R.string.InputDlgOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	doWriteCmdAndReadRsp();
					}
				});
				warnAlert.setNegativeButton(R.string.InputDlgCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				warnAlert.show();
			} else if( mInType.equals("None") ) {
				doWriteCmdAndReadRsp();
			}  else {
				// All other types get a text box. ToFileBin first checks the slot, and ToFileTxt
				// prefills a timestamp in the form yyyy-MM-dd_HH-mm-ss_, which becomes the start
				// of the saved file name.
				if( mInType.equals("ToFileBin") )
					if (!f_CheckFileCnt(mPreCmd))	return;

				if( mInType.equals("ToFileTxt") ) {
					Calendar mCalendar = Calendar.getInstance();
					int year =mCalendar.get(Calendar.YEAR);
					int month = mCalendar.get(Calendar.MONTH) + 1;
					int day =mCalendar.get(Calendar.DAY_OF_MONTH);
					int hour =mCalendar.get(Calendar.HOUR_OF_DAY);
					int minute =mCalendar.get(Calendar.MINUTE);
					int second =mCalendar.get(Calendar.SECOND);
					mCommand = String.format("%4d-%02d-%02d_%02d-%02d-%02d_", year, month, day, hour, minute, second);
				}
				AlertDialog.Builder inputAlert = new AlertDialog.Builder(mFaActivity);
				if( !mInTitle.equals("") ) {
					inputAlert.setTitle(mInTitle);
				} else {
					inputAlert.setTitle(R.string.InputDlgTitle_Hex);
				}
				final EditText input = new EditText(mFaActivity);
				input.setText(mCommand);
				// Only "Number" gets a numeric keyboard; hex, file names and the rest use
				// multi-line text.
				if( mInType.equals("Number") ) {
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
				} else {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				}
				inputAlert.setView(input);

				inputAlert.setPositiveButton(R.string.InputDlgOK, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int whichButton) {
				        mCommand = input.getText().toString();
				    	doWriteCmdAndReadRsp();
				    }
				});

				inputAlert.setNegativeButton(R.string.InputDlgCancel, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int whichButton) {
				        dialog.cancel();
				    }
				});
				inputAlert.show();
			}
		}
	}

	/**
	 * One expected reply of a read command, with the title to show for it. mRefWrtCmdID is the mID
	 * of the write item that leads to this reply, kept as text; WrtReadCmd entries carry "none"
	 * and are never parsed.
	 */
	public class ReadCmdStructur {
		public String mResponseString = "";
		public String mResponseTitleString = "";
		public String mRefWrtCmdID = "";
		 
		public ReadCmdStructur(String strRes, String strResTitle, String id) {
			mResponseString = strRes;
			mResponseTitleString = strResTitle;
			mRefWrtCmdID = id;
		}
	}

	/**
	 * The group's status query. The adapter hides it, so CanReadGroup and ChildWrtChkItem reach it
	 * through getReadItem; its own method only pops the raw reply.
	 */
	public class ChildReadItem extends ChildItem {
		private String mTag = "ChildReadItem";
		public String mIcon = "";
		public List<ReadCmdStructur> mCommandResColl = new ArrayList<ReadCmdStructur>();

		public ChildReadItem() {
		}

		public void doWriteCmdAndReadRsp() {
			MyLog.d(mTag, "ChildReadItem doWriteCmdAndReadRsp begin");

			new Thread() {
				public void run() {
					String strData = "";

					if ((mCommand.length() >= 5) && (mCommand.substring(0, 4).equals("app:"))){
						strData = DalteNixSetting.getStrData(mCommand);
					} else {
						byte[] rtnData = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mCommand, false));
						byte[] respData = CmdProcObj.calCRC(rtnData, true);
						if (respData != null) {
							strData = new String(respData);
						}
					}
					mCmdDspMsg = strData;

					mUIHandler.post(new Runnable() {
						@Override
						public void run() {
							broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
						}
					});
				};
			}.start();
		}
	}

	/**
	 * Starts a full refresh. Every group status and toggle is cleared and redrawn blank before
	 * ReadAllConfigThread runs, and AlertThread clears the pop message 1.5 seconds later.
	 */
	private class ChildReadAllItem extends ChildItem {
		private String mTag = "ChildReadAllItem";
		public String mIcon = "";

		private ChildReadAllItem() {

		}

		public void doIt() {
			MyLog.d(mTag, "ChildReadAllItem doIt begin");

			broadCast_MsgID("ACTION_PROGRESS_MSG", R.string.popReadConfigStart);

			new AlertThread().start();
			for(int i =0;i <mAdapter.getGroupCount(); i++) {
				GroupItem mgi = mAdapter.getGroup(i);
				if (mgi != null) {
					mgi.mGroupResponse = "";
					mgi.mBIsOutofDate = false;
				}
			}

			for(int i =0;i <mListWrtReadCmds.size(); i++) {
				ChildWrtReadItem wcmd = mListWrtReadCmds.get(i);
				if (wcmd != null) {
					wcmd.mResponseTitle = "";
					wcmd.mBIsOutofDate = false;
				}
			}

			mAdapter.notifyDataSetChanged();
			new ReadAllConfigThread().start();
		}
	}

	/**
	 * A two-state toggle. mCommand is the read command, and Cmd1 and Cmd2 are the writes: in
	 * status 1 the item sends Cmd2, otherwise Cmd1, and a confirmed write flips the state. Entry 0
	 * of mCommandResColl titles status 1 and entry 1 the other state. With mBUpdateGroupTitle set,
	 * the title is also copied into the group.
	 */
	public class ChildWrtReadItem extends ChildItem {
		private String mTag = "ChildWrtReadItem";
		public String mIcon = "";
		public String mCommand1 = "";
		public String mCommand2 = "";
		public String mResponseTitle = "";
		public boolean mBIsOutofDate = false;
		public boolean mBIsStatus1 = false;
		public boolean mBUpdateGroupTitle = false;
		public String mCommandRes = "";
		public int mNExeSequence = -1;
		public List<ReadCmdStructur> mCommandResColl = new ArrayList<ReadCmdStructur>();

		public String getStatusTitle() {
			return mResponseTitle;
		}

		/**
		 * If any entries are present, entries 0 and 1 must both exist, since either state may be
		 * chosen; with no entries the title is left alone.
		 */
		private void updateStatus(boolean	bIsStatus1) {
			mBIsStatus1 = bIsStatus1;
			if (mCommandResColl.size() > 0) {
				if (mBIsStatus1) {
					mResponseTitle = mCommandResColl.get(0).mResponseTitleString;
				} else {
					mResponseTitle = mCommandResColl.get(1).mResponseTitleString;
				}
			}
		}

		public ChildWrtReadItem() {
			// The list is still empty here, so this only sets the flag.
			updateStatus(false);
		}

		public void doWriteCmdAndReadRsp() {
			MyLog.d(mTag, "ChildWrtReadItem doWriteCmdAndReadRsp begin");
			broadCast_MsgID("ACTION_PROGRESS_MSG", R.string.popSendCmdStart);

			new Thread() {
				public void run() {
					String respData = "";
					String sendarg;
					if (mBIsStatus1) {
						sendarg = mCommand2;
					} else {
						sendarg = mCommand1;
					}
					if ((mCommand.length() >= 5) && (mCommand.substring(0, 4).equals("app:"))){
						DalteNixSetting.setStrData(mCommand, sendarg);
						respData = mCommandRes;
					} else {
						byte[] tempData = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(sendarg, true));
						byte[] rtnData = CmdProcObj.calCRC(tempData, true);
						if (rtnData != null) {
							respData = new String(rtnData);
						}
					}

					if (respData.equals(mCommandRes)) {
						mBIsOutofDate = false;
						updateStatus(!mBIsStatus1);
						if (mBUpdateGroupTitle) {
							mParentItem.mBIsOutofDate = false;
							mParentItem.mGroupResponse = mResponseTitle;
						}

						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgID("ACTION_POP_MSG", R.string.popSendCmdOK);
							}
						});
					} else {
						mCmdDspMsg = respData;
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
							}
						});
					}
				};
			}.start();
		}

		/**
		 * Reads the current state. A reply equal to entry 0 means status 1, and one equal to any
		 * later entry means the other state. No match marks the item out of date (and the group
		 * too, if the item feeds the group title) and pops the raw reply.
		 */
		public void doReadRsp() throws BLEUtilityException {
			String strData;

			if ((mCommand.length() >= 5) && (mCommand.substring(0, 4).equals("app:"))) {
				strData = DalteNixSetting.getStrData(mCommand);
			} else {
				byte[] tempData = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(mCommand, false));
				byte[] rtnData = CmdProcObj.calCRC(tempData, true);
				if (rtnData != null) {
					strData = new String(rtnData);
				} else {
					strData = "";
				}
			}
			updateStatus(false);
			for(int i =0; i< mCommandResColl.size(); i++) {
				if (strData.equals(mCommandResColl.get(i).mResponseString) ) {
					if (i != 0) {
						updateStatus(false);
					} else {
						updateStatus(true);
					}
					mBIsOutofDate = false;
					if (mBUpdateGroupTitle) {
						mParentItem.mBIsOutofDate = false;
						mParentItem.mGroupResponse = mResponseTitle;
					}
					return;
				}
			}
			mBIsOutofDate = true;
			if (mBUpdateGroupTitle) {
				mParentItem.mBIsOutofDate = true;
			}
			mCmdDspMsg = strData;
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
				}
			});
		}
	}

	/**
	 * A menu group. mGroupID decides whether the group is enabled during read-all, mID is its
	 * index in the list, and mSelID is the mID of the write child currently checked.
	 */
	private class GroupItem {
		public int mGroupID = -1;
		public int mID = -1;
		public int mSelID = -1;
		public String mGroupTitle = "";
		public String mGroupResponse = "";
		public boolean mBIsOutofDate = false;
		public String mGroupIcon = "";
		List<ChildItem> items = new ArrayList<ChildItem>();

		/**
		 * If a group has more than one read item, the last one wins.
		 */
		public ChildReadItem getReadItem() {
			ChildReadItem retItem = null;

			for(ChildItem i: items) {
				if (i instanceof ChildReadItem) {
					retItem = (ChildReadItem)i;
				}
			}

			return retItem;
		}

		public void unCheckAllWrtChild() {
			for(ChildItem i: items) {
				if (i instanceof ChildWrtChkItem) {
					((ChildWrtChkItem) i).mBIsChecked = false;
				}
			}
		}
	}

	/**
	 * A group whose status can be read from the device. mNExeSequence and mNTry come from the XML
	 * and only appear in the log line.
	 */
	private class CanReadGroup extends GroupItem {
		private String mTag = "CanReadGroup";
		private int mNExeSequence = -1;
		private int mNTry = 1;

		/**
		 * Sends the group's read command, then looks up the reply among the read item's expected
		 * replies. A match sets the status text and checks the write child named by refWmdID.
		 * Because a child's mID equals its index, that ID can go straight to getChild, and the
		 * child there must be a WriteCmd or WriteCmdChk item for the cast to hold.
		 */
		public void doReadRsp() throws BLEUtilityException {
			MyLog.d(mTag, String.format("CanReadGroup doReadRsp Exe=%d Try=%d", mNExeSequence, mNTry));
			ChildReadItem readCmd = this.getReadItem();
			if (readCmd != null) {
				List<ReadCmdStructur> ReadCmdRes = readCmd.mCommandResColl;
				String strCmd = "";

				if ((readCmd.mCommand.length() >= 5) && (readCmd.mCommand.substring(0, 4).equals("app:"))){
					strCmd = DalteNixSetting.getStrData(readCmd.mCommand);
				} else {
					byte[] rtnData = BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(readCmd.mCommand, false));
					byte[] RespData = CmdProcObj.calCRC(rtnData, true);
					if (RespData != null) {
						strCmd = new String(RespData);
					}
				}
				boolean isOk = false;
				for (ReadCmdStructur resCmd: ReadCmdRes) {
					if (strCmd.equals(resCmd.mResponseString)) {
						mBIsOutofDate = false;
						mGroupResponse = resCmd.mResponseTitleString;
						this.unCheckAllWrtChild();

						ChildWrtChkItem wcmd = null;
						mSelID = Integer.parseInt(resCmd.mRefWrtCmdID);
						if (mSelID >= 0 && mID >= 0) {
							wcmd = (ChildWrtChkItem) mAdapter.getChild(mID, Integer.parseInt(resCmd.mRefWrtCmdID));
						}

						if (wcmd != null) {
							wcmd.mBIsChecked = true;
						}
						isOk = true;
						break;
					}
				}

				if (!isOk) {
					// An unmatched "ledtype$" reply is shown as "User" instead of out of date.
					if (readCmd.mCommand.equals("ledtype$")){
						mBIsOutofDate = false;
						mGroupResponse = "User";
						this.unCheckAllWrtChild();
					} else {
						mBIsOutofDate = true;
						mCmdDspMsg = strCmd;
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								broadCast_MsgString("ACTION_POP_MSG", mCmdDspMsg);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Sends the phone's time as "rtc$" plus hour, minute and second in two-digit hex, at most once
	 * an hour unless forced. Calendar.HOUR runs 0 to 11, so adding 12 for PM gives 0 to 23;
	 * 2:05:09 PM becomes "rtc$0e0509". The exchange happens on the calling thread.
	 */
	public void f_CheckSyncRTC(boolean force) {
		if (bSyncRTCOn) {
			long cTime = System.currentTimeMillis();
			if (force || ((cTime - gSyncTime) > (60 * 60 * 1000))) {   // 60 分钟同步一次
				gSyncTime =System.currentTimeMillis();
				Calendar mCalendar = Calendar.getInstance();
				int sec = mCalendar.get(Calendar.SECOND);
				int min = mCalendar.get(Calendar.MINUTE);
				int hour = mCalendar.get(Calendar.HOUR);
				int ampm = mCalendar.get(Calendar.AM_PM);
				if (ampm ==1) hour +=12;
				String cSendCmd = String.format("rtc$%02x%02x%02x", hour, min, sec);
				BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(cSendCmd, false));
			}
		}
	}

	/**
	 * Returns true while a read-all pass holds the lock, and shows its progress. Otherwise it may
	 * sync the clock and returns false so the tap goes ahead.
	 */
	public boolean f_CheckReadAll() {
		if (mReadAllLock == true) {
			UIUtility.showLogMsg(true, getResources().getString(R.string.popReadBusy), readAllStep*100 / readAllMaxStep);
			new AlertThread().start();
			System.out.println("Read Busy");
			return true;
		} else {
			f_CheckSyncRTC(false);
		}
		return false;
	}

	/**
	 * Adapter over the parsed groups. ChildReadItem rows are hidden: the counts leave them out,
	 * and visible positions are mapped past them to real indexes.
	 */
	private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private LayoutInflater inflater;

		private List<GroupItem> mCollItems;
		private ArrayList<ArrayList<Integer>> mHiddenPositionsColl = new ArrayList<ArrayList<Integer>>();

		public ExampleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Records, for each group in order, the indexes of its ChildReadItem children; they are
		 * ascending because j only grows.
		 */
		public void setData(List<GroupItem> items) {
			mCollItems = items;

			for(int i =0; i <mCollItems.size(); i++) {
				GroupItem mgi = mCollItems.get(i);
				if (mgi == null) continue;
				ArrayList<Integer> hiddenPositions = new ArrayList<Integer>();
				mHiddenPositionsColl.add(hiddenPositions);
				for(int j = 0; j < mgi.items.size(); j++) {
					ChildItem tempChild = mgi.items.get(j);
					if (tempChild == null) continue;
					if (tempChild instanceof ChildReadItem) {
						hiddenPositions.add(j);
					}
				}
			}
		}

		@Override
		public ChildItem getChild(int groupPosition, int childPosition) {
			return mCollItems.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// The visible children are all items less the hidden read items.
			return mCollItems.get(groupPosition).items.size() - mHiddenPositionsColl.get(groupPosition).size();
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
						ViewGroup parent) {
			// skip the hidden read items
			for (int hiddenPosition : mHiddenPositionsColl.get(groupPosition)) {
				// Each hidden index at or before the running position pushes it on by one. With
				// hidden [0, 3], visible position 2 becomes 3 and then 4.
				if (hiddenPosition <= childPosition) {
					childPosition++;
				}
			}

			final ChildItem item = getChild(groupPosition, childPosition);
			ChildHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, parent, false);
				holder = new ChildHolder();

				holder.mChildCEC = convertView.findViewById(R.id.lstCECLayout);
				holder.mbtnCEC1 = (FontelloTextView) convertView.findViewById(R.id.cecBtn1);
				holder.mbtnCEC2 = (FontelloTextView) convertView.findViewById(R.id.cecBtn2);
				holder.mbtnCEC3 = (FontelloTextView) convertView.findViewById(R.id.cecBtn3);
				holder.mbtnCEC4 = (FontelloTextView) convertView.findViewById(R.id.cecBtn4);
				holder.mbtnCECLay1 = (MaterialRippleLayout) convertView.findViewById(R.id.cecBtn1Lay);
				holder.mbtnCECLay2 = (MaterialRippleLayout) convertView.findViewById(R.id.cecBtn2Lay);
				holder.mbtnCECLay3 = (MaterialRippleLayout) convertView.findViewById(R.id.cecBtn3Lay);
				holder.mbtnCECLay4 = (MaterialRippleLayout) convertView.findViewById(R.id.cecBtn4Lay);

				holder.mChildNormal = convertView.findViewById(R.id.lstChildRelativeLayout);
				holder.mTitle = (TextView) convertView.findViewById(R.id.textTitle);
				holder.mRespTitle = (TextView) convertView.findViewById(R.id.textRespStatus);
				holder.mIcon = (FontelloTextView) convertView.findViewById(R.id.lstChildItemIcon);
				holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.chkWt);
				holder.mCheckBox.setEnabled(false);

				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			holder.mTitle.setText( item.mTitle);

			holder.mChildNormal.setVisibility(View.VISIBLE);
			holder.mChildCEC.setVisibility(View.INVISIBLE);
			// ChildWrtItem extends ChildWrtChkItem, so it must be tested first or it would be
			// drawn as a checkbox.
			if (item instanceof ChildWrtItem) {
				holder.mRespTitle.setVisibility(View.INVISIBLE);
				holder.mIcon.setVisibility(View.VISIBLE);
				holder.mIcon.setText(((ChildWrtItem) item).getIcon());
				holder.mCheckBox.setVisibility(View.INVISIBLE);
			} else if (item instanceof ChildWrtChkItem) {
				holder.mRespTitle.setVisibility(View.INVISIBLE);
				holder.mIcon.setVisibility(View.INVISIBLE);
				holder.mCheckBox.setChecked(((ChildWrtChkItem) item).mBIsChecked);
				holder.mCheckBox.setVisibility(View.VISIBLE);
			} else if (item instanceof ChildWrtEditItem) {
				holder.mRespTitle.setTextColor(ContextCompat.getColor(mFaActivity, R.color.custom_green_color));
				holder.mRespTitle.setText(((ChildWrtEditItem) item).getStatusTitle());
				holder.mRespTitle.setVisibility(View.VISIBLE);
				holder.mIcon.setVisibility(View.VISIBLE);
				holder.mIcon.setText(((ChildWrtEditItem) item).mIcon);
				holder.mCheckBox.setVisibility(View.INVISIBLE);
			} else if (item instanceof ChildReadAllItem) {
				holder.mRespTitle.setVisibility(View.INVISIBLE);
				holder.mIcon.setVisibility(View.VISIBLE);
				holder.mIcon.setText(((ChildReadAllItem) item).mIcon);
				holder.mCheckBox.setVisibility(View.INVISIBLE);
			} else if (item instanceof ChildWrtReadItem) {
				ChildWrtReadItem wItem = (ChildWrtReadItem) item;
				// A toggle shows either a red out-of-date label or its green state title. It shows
				// nothing when it feeds the group title, since the group row shows that text
				// instead.
				if (wItem.mBIsOutofDate && !wItem.mBUpdateGroupTitle) {
					holder.mRespTitle.setTextColor(ContextCompat.getColor(mFaActivity, R.color.material_red_200));
					holder.mRespTitle.setText(getResources().getString(R.string.strOutOfDate));
				} else if (!wItem.mBIsOutofDate && !wItem.mBUpdateGroupTitle) {
					holder.mRespTitle.setTextColor(ContextCompat.getColor(mFaActivity, R.color.custom_green_color));
					holder.mRespTitle.setText(wItem.getStatusTitle());
				} else if (wItem.mBUpdateGroupTitle) {
					holder.mRespTitle.setTextColor(ContextCompat.getColor(mFaActivity, R.color.custom_green_color));
					holder.mRespTitle.setText("");
				}
				holder.mRespTitle.setVisibility(View.VISIBLE);
				holder.mIcon.setVisibility(View.INVISIBLE);
				holder.mCheckBox.setChecked(wItem.mBIsStatus1);
				holder.mCheckBox.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public GroupItem getGroup(int groupPosition) {
			return mCollItems.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mCollItems.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final GroupItem item = getGroup(groupPosition);

			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.group_item, parent, false);
				holder.mGroupTitle = (TextView) convertView.findViewById(R.id.textTitle);
				holder.mGroupRespStatus = (TextView) convertView.findViewById(R.id.textRespStatus);
				holder.mGroupIcon = (FontelloTextView)convertView.findViewById(R.id.lstGroupItemIcon);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			// A gMenuGroupEn value of 0 paints the header grey, and onGroupClick then refuses to
			// expand it.
			if (darkTheme) {
				if (gMenuGroupEn[groupPosition] != 0) {
					convertView.setBackgroundColor(Color.BLACK);
					holder.mGroupTitle.setTextColor(Color.WHITE);
					holder.mGroupIcon.setTextColor(Color.WHITE);
				} else {
					convertView.setBackgroundColor(Color.rgb(75, 75, 75));
					holder.mGroupTitle.setTextColor(Color.WHITE);
					holder.mGroupIcon.setTextColor(Color.WHITE);
				}
			} else {
				if (gMenuGroupEn[groupPosition] != 0) {
					convertView.setBackgroundColor(Color.WHITE);
					holder.mGroupTitle.setTextColor(Color.rgb(100, 100, 100));
					holder.mGroupIcon.setTextColor(Color.rgb(100, 100, 100));
				} else {
					convertView.setBackgroundColor(Color.rgb(75, 75, 75));
					holder.mGroupTitle.setTextColor(Color.rgb(100, 100, 100));
					holder.mGroupIcon.setTextColor(Color.rgb(100, 100, 100));
				}
			}
			holder.mGroupTitle.setText(item.mGroupTitle);
			if (item.mBIsOutofDate) {
				holder.mGroupRespStatus.setTextColor(ContextCompat.getColor(mFaActivity, R.color.material_red_200));
				holder.mGroupRespStatus.setText(getResources().getString(R.string.strOutOfDate));
			} else {
				holder.mGroupRespStatus.setTextColor(ContextCompat.getColor(mFaActivity, R.color.custom_green_color));
				holder.mGroupRespStatus.setText(item.mGroupResponse);
			}
			holder.mGroupIcon.setText(item.mGroupIcon);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * The read-all pass. It takes mReadAllLock, then for each group sets the enable flag (1 when
	 * the GroupID is 0 or equals gMenuGroupNow, else 0). It then reads the group status if the
	 * group can be read, and reads every toggle and edit child, stepping the progress each time.
	 * Losing the link throws a BLEUtilityException that ends the pass and drops any pending
	 * command; the lock is released after the final title message.
	 */
	private class ReadAllConfigThread extends Thread {
		public void run() {
			mReadAllLock =true;
			try {
				f_ReadAll_PreAction();
				readAllStep = 0;
				for (int i=0; i<mAdapter.getGroupCount(); i++) {
					GroupItem gi = mAdapter.getGroup(i);
					if ((gi.mGroupID == 0) || (gi.mGroupID == gMenuGroupNow)){
						gMenuGroupEn[i]=1;
					} else {
						gMenuGroupEn[i]=0;
					}
					// The steps reach readAllMaxStep only when each readable group has exactly one
					// ReadCmd node, since InitPage counts those nodes while this counts the
					// groups.
					if (gi instanceof CanReadGroup) {
						((CanReadGroup) gi).doReadRsp();
						readAllStep++;
						f_showReadRate();
					}

					for (int j = 0; j < gi.items.size(); j++) {
						if (!BLEUtility.getInstance().isConnect()) {
							throw new BLEUtilityException(7);
						}
						if (gi.items.get(j) instanceof ChildWrtReadItem) {
							ChildWrtReadItem wcmd = (ChildWrtReadItem) gi.items.get(j);
							if (wcmd != null) {
								wcmd.doReadRsp();
								readAllStep++;
								f_showReadRate();
							}
						} else if (gi.items.get(j) instanceof ChildWrtEditItem) {
							ChildWrtEditItem wcmd = (ChildWrtEditItem) gi.items.get(j);
							if (wcmd != null) {
								wcmd.doReadRsp();
								readAllStep++;
								f_showReadRate();
							}
						}
					}
				}
			} catch (BLEUtilityException e) {
				mPreCmdToExecute = null;
			}

			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					broadCast_MsgID("ACTION_TITLE_MSG", R.string.popReadConfigEnd);
				}
			});

			mReadAllLock =false;
		}
	}

	private void f_ReadAll_PreAction() {
		return;
	}

	/**
	 * Both handlers take the looper of the thread that first loads this class. Worker threads post
	 * through mUIHandler so that broadcasts are sent from that thread.
	 */
	private static Handler mUIHandler = new Handler();
	private static Handler mWaitInitHandler = new Handler();
	/**
	 * Shared hand-off for popped text: worker threads write it before posting a runnable that
	 * reads it.
	 */
	private String mCmdDspMsg = "";
	private int gMenuGroupNow =0;
	/**
	 * One flag per group, sized and set to 1 by InitPage and updated by the read-all pass; 1 lets
	 * a group expand.
	 */
	private int[] gMenuGroupEn = null;
	private int rTempData;
	/**
	 * Countdown shared with f_DelayMsg, which decrements it each second.
	 */
	private int mDelayTime;
	private String mDelayMsg = "";

	/**
	 * A tapped item held back because Bluetooth needed a permission or a connection. It is cleared
	 * once connected, and when the read-all pass loses the link.
	 */
	public ChildItem mPreCmdToExecute = null;
	/**
	 * Every toggle item, kept so that ChildReadAllItem can reset them before a pass.
	 */
	private ArrayList<ChildWrtReadItem> mListWrtReadCmds = new ArrayList<ExpandaListActivity.ChildWrtReadItem>();
	/**
	 * The last ReadAllCmd item parsed; doThingsAfterConnted runs it.
	 */
	private ChildReadAllItem mReadAllCmd = null;
	private boolean mReadAllLock =false;
	private MainActivity mFaActivity = null;
	public static ExpandaListActivity newInstance() {
		return new ExpandaListActivity();
	}
	private View mExpListView = null;

	/**
	 * Order matters here: the adapter must exist before InitPage fills it, and InitPage sizes
	 * gMenuGroupEn before the group listener and getGroupView read it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(mTag, "onCreateView begin");
		mFaActivity = (MainActivity) super.getActivity();
		mExpListView = inflater.inflate(R.layout.activity_expandable_list_view, container, false);

		// Registered against the activity with export allowed, and unregistered in onDestroy.
		ContextCompat.registerReceiver(mFaActivity, mMsgReceiver, makeMsgIntentFilter(), ContextCompat.RECEIVER_EXPORTED);

		mAdapter = new ExampleAdapter(mFaActivity);

		InitPage();

		// In order to show animations, we need to use a custom click handler
		// for our ExpandableListView.
		mListView = (AnimatedExpandableListView) mExpListView.findViewById(R.id.animated_expandable_list_view);
		mListView.setAdapter(mAdapter);
		// 去掉 Group Indicator
		mListView.setGroupIndicator(null);

		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// We call collapseGroupWithAnimation(int) and expandGroupWithAnimation(int) to toggle.
				if (mListView.isGroupExpanded(groupPosition)) {
					mListView.collapseGroupWithAnimation(groupPosition);
				} else if (gMenuGroupEn[groupPosition]==1){
					mListView.expandGroupWithAnimation(groupPosition);
				}
				// Returning true marks the click as handled, so the list does not also run its own
				// non-animated toggle.
				return true;
			}
		});

		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Taps are refused while a read-all pass runs.
				if (f_CheckReadAll()) {
					return false;
				}

				// The first child of the first group also collapses every group before its command
				// runs.
				if ((groupPosition ==0) && (childPosition ==0)) {
					doMenuClose();
				}

				ChildItem child = mAdapter.getChild(groupPosition, childPosition);
				// When Bluetooth needs a permission or the link is down, the item is parked in
				// mPreCmdToExecute. For a down link, a connection is started instead of running
				// the command.
				if (mFaActivity.f_NeedRequestBT()) {
					mPreCmdToExecute = child;
					return false;
				} else if (!BLEUtility.getInstance().isConnect()) {
					mPreCmdToExecute = child;
					mFaActivity.f_ConnectDalteNix();
					return false;
				}

				return executeCmd(child);
			}
		});

		// place the indicator in the rightmost 50dp
		Display dis = mFaActivity.getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		dis.getSize(outSize);
		// The indicator takes the rightmost 50 dp. On a 1080-pixel display at density 3, 50 dp is
		// 150 px, giving bounds from 930 to 1080.
		int right = outSize.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
		mListView.setIndicatorBoundsRelative(right, outSize.x);
		return mExpListView;
	}

	/**
	 * Dispatches by item type, testing ChildWrtItem before its parent ChildWrtChkItem, though both
	 * end in the same method. Returns false for null or an unknown type.
	 */
	private boolean executeCmd(ChildItem clickedItem) {
		if (clickedItem != null) {
			if( true == clickedItem instanceof ChildWrtItem) {
				((ChildWrtItem) clickedItem).doWriteCmdAndReadRsp();
				return true;
			} else if( true == clickedItem instanceof ChildWrtChkItem) {
				((ChildWrtChkItem) clickedItem).doWriteCmdAndReadRsp();
				return true;
			} else if( true == clickedItem instanceof ChildWrtReadItem) {
				((ChildWrtReadItem) clickedItem).doWriteCmdAndReadRsp();
				return true;
			} else if( true == clickedItem instanceof ChildReadItem) {
				((ChildReadItem) clickedItem).doWriteCmdAndReadRsp();
				return true;
			} else if( true == clickedItem instanceof ChildReadAllItem) {
				((ChildReadAllItem) clickedItem).doIt();
				return true;
			} else if( true == clickedItem instanceof ChildWrtEditItem) {
				((ChildWrtEditItem) clickedItem).doIt();
				return true;
			}
		}
		return false;
	}

	/**
	 * Unregisters the receiver through the same activity that onCreateView registered it with.
	 */
	@Override
	public void onDestroy() {
		mFaActivity.unregisterReceiver(mMsgReceiver);
		super.onDestroy();
	}

	// 关闭 Menu 子目录
	public void doMenuClose() {
		for (int i=0; i<mAdapter.getGroupCount(); i++) {
			mListView.collapseGroupWithAnimation(i);
		}
	}

	/**
	 * Drops any parked tap and starts a read-all pass. If InitPage has not yet produced the
	 * read-all item, it tries once more after one second and does nothing if the item is still
	 * missing.
	 */
	public void doThingsAfterConnted() {
		mPreCmdToExecute = null;

		if (mReadAllCmd != null) {
			mReadAllCmd.doIt();
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					if (mReadAllCmd != null) {
						mReadAllCmd.doIt();
					}
				}
			};
			mWaitInitHandler.postDelayed(task, 1000);
		}
	}

	public void changeTheme() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks the XML by language ("Auto" uses the system language) and applies the CmdDelay
	 * attribute of /Commands to the BLE layer. It then builds one group per CmdGroup and one item
	 * per recognised child element, counting readable items into readAllMaxStep. Required
	 * attributes such as Title and Cmd must be present, since their lookups are dereferenced
	 * directly.
	 */
	public void InitPage() {
		InputSource inputSource = null;

		try {
			String lang = DalteNixSetting.getStrData("Language");
			if (lang.equals("Auto")) {
				lang = Locale.getDefault().getLanguage();
			}

			if (lang.equals("zh")) {
				inputSource =new InputSource(mFaActivity.getAssets().open(C_XmlFile_ZH));
			} else if (lang.equals("ja")) {
				inputSource =new InputSource(mFaActivity.getAssets().open(C_XmlFile_JA));
			} else {
				inputSource =new InputSource(mFaActivity.getAssets().open(C_XmlFile_US));
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		readAllMaxStep = 0;
		List<GroupItem> grpItems = new ArrayList<GroupItem>();
		XPath xPath = XPathFactory.newInstance().newXPath();
		String path = "//CmdGroup";
		NodeList nodes = null;
		try {
			// Evaluating against the InputSource parses the document; later queries work on the
			// resulting nodes.
			Node nodeTop = ((NodeList)xPath.evaluate("/Commands", inputSource, XPathConstants.NODESET)).item(0);
			if( nodeTop != null ) {
				NamedNodeMap nmapTop = nodeTop.getAttributes();
				if( nmapTop != null ) {
					if( nmapTop.getNamedItem("CmdDelay") != null) {
						String vString =nmapTop.getNamedItem("CmdDelay").getNodeValue();
						int vDelay = Integer.parseInt(vString);
						BLEUtility.setCmdDelay(vDelay);
					}
				}
			}
			// "//CmdGroup" is an absolute path, so it finds CmdGroup elements anywhere in the
			// document, not only under nodeTop.
			nodes = (NodeList)xPath.evaluate(path, nodeTop, XPathConstants.NODESET);
		} catch( XPathExpressionException e ) {
			e.printStackTrace();
		}

		gMenuGroupEn = new int[nodes.getLength()];
		for(int i=0; i<nodes.getLength(); i++) {
			gMenuGroupEn[i] =1;
			GroupItem mitem = null;
			Node e_node = nodes.item(i);
			NamedNodeMap nmap = e_node.getAttributes();
			String canRead ="";
			if( nmap.getNamedItem("CanRead") != null) {
				canRead = nmap.getNamedItem("CanRead").getNodeValue();
			}

			// Only CanRead="false" makes a plain group. Any other value, or no attribute, gives a
			// readable group, which needs Sequence and Try attributes.
			if (canRead.equals("false")) {
				mitem = new GroupItem();
				if( nmap.getNamedItem("GroupID") != null) {
					mitem.mGroupID =Integer.parseInt(nmap.getNamedItem("GroupID").getNodeValue());
				} else {
					mitem.mGroupID =0;
				}
			} else {
				CanReadGroup readGroup = new CanReadGroup();
				mitem = readGroup;
				if( nmap.getNamedItem("GroupID") != null) {
					mitem.mGroupID =Integer.parseInt(nmap.getNamedItem("GroupID").getNodeValue());
				} else {
					mitem.mGroupID =0;
				}
				readGroup.mNExeSequence = Integer.parseInt(nmap.getNamedItem("Sequence").getNodeValue());
				readGroup.mNTry = Integer.parseInt(nmap.getNamedItem("Try").getNodeValue());
			}

			mitem.mID = i;
			mitem.mGroupTitle = "";
			mitem.mGroupIcon = "";
			if (nmap.getNamedItem("Title") != null) {
				mitem.mGroupTitle = nmap.getNamedItem("Title").getNodeValue();
			}
			if (nmap.getNamedItem("Icon") != null) {
				mitem.mGroupIcon = nmap.getNamedItem("Icon").getNodeValue();
			}

			grpItems.add(mitem);

			NodeList childNodes = e_node.getChildNodes();
			if (childNodes != null) {
				// One counter serves every child kind, so each child's mID equals its index in
				// items; CanReadGroup relies on this when it calls getChild.
				int id = 0;
				for(int j=0; j<childNodes.getLength(); j++) {
					Node childNode = childNodes.item(j);
					String j_name = childNode.getLocalName();
					// Text and comment nodes between elements have no local name and are skipped.
					// Unknown element names fall through every branch, so neither takes an ID.
					if( j_name == null ) {
						continue;
					}
					if( j_name.compareTo("WriteCmdChk") == 0 ) {
						ChildWrtChkItem wcmd = new ChildWrtChkItem();
						wcmd.mParentItem = mitem;
						wcmd.mID = id++;
						wcmd.mTitle = childNode.getAttributes().getNamedItem("Title").getNodeValue();
						wcmd.mCommand = childNode.getAttributes().getNamedItem("Cmd").getNodeValue();
						for(int k=0; k<childNode.getChildNodes().getLength(); k++) {
							Node xnode = childNode.getChildNodes().item(k);
							String node_name = xnode.getLocalName();
							if( node_name != null ) {
								// Only these two reply texts are read, and each needs a text node
								// as its first child.
								if( node_name.compareTo("CmdResOK") == 0 ) {
									wcmd.mCommandResOK = xnode.getFirstChild().getNodeValue();
								} else if (node_name.compareTo("CmdResSWForce") == 0 ) {
									wcmd.mCommandResSWForce = xnode.getFirstChild().getNodeValue();
								}
							}
						}
						mitem.items.add(wcmd);
					} else if (j_name.compareTo("WriteCmd") == 0) {
						ChildWrtItem wcmd = new ChildWrtItem();
						wcmd.mParentItem = mitem;
						wcmd.mID = id++;
						wcmd.mTitle = childNode.getAttributes().getNamedItem("Title").getNodeValue();
						wcmd.mCommand = childNode.getAttributes().getNamedItem("Cmd").getNodeValue();
						wcmd.mCheckedIcon = childNode.getAttributes().getNamedItem("CheckedIcon").getNodeValue();
						wcmd.mUnCheckedIcon = childNode.getAttributes().getNamedItem("UnCheckedIcon").getNodeValue();
						for(int k=0; k<childNode.getChildNodes().getLength(); k++) {
							Node xnode = childNode.getChildNodes().item(k);
							String node_name = xnode.getLocalName();
							if( node_name != null ) {
								if( node_name.compareTo("CmdResOK") == 0 ) {
									wcmd.mCommandResOK = xnode.getFirstChild().getNodeValue();
									break;
								}
							}
						}
						mitem.items.add(wcmd);
					} else if (j_name.compareTo("WriteEditCmd") == 0) {
						// Edit, read and toggle items each add one step to the read-all total.
						readAllMaxStep++;
						ChildWrtEditItem wcmd = new ChildWrtEditItem();
						wcmd.mParentItem = mitem;
						wcmd.mID = id++;
						wcmd.mTitle = childNode.getAttributes().getNamedItem("Title").getNodeValue();
						wcmd.mCommand = childNode.getAttributes().getNamedItem("Cmd").getNodeValue();
						wcmd.mIcon = childNode.getAttributes().getNamedItem("Icon").getNodeValue();
						if( childNode.getAttributes().getNamedItem("PreCmd") != null) {
							wcmd.mPreCmd = childNode.getAttributes().getNamedItem("PreCmd").getNodeValue();
						}
						if( childNode.getAttributes().getNamedItem("InTitle") != null) {
							wcmd.mInTitle = childNode.getAttributes().getNamedItem("InTitle").getNodeValue();
						}
						if( childNode.getAttributes().getNamedItem("InType") != null) {
							wcmd.mInType = childNode.getAttributes().getNamedItem("InType").getNodeValue();
						}
						if( childNode.getAttributes().getNamedItem("CanDsp") != null) {
							wcmd.mCanDsp = childNode.getAttributes().getNamedItem("CanDsp").getNodeValue();
						}
						if( childNode.getAttributes().getNamedItem("CanRead") != null) {
							wcmd.mCanRead = childNode.getAttributes().getNamedItem("CanRead").getNodeValue();
						}
						if( childNode.getAttributes().getNamedItem("InMin") != null) {
							wcmd.mInMin = Integer.parseInt(childNode.getAttributes().getNamedItem("InMin").getNodeValue(), 10);
						}
						if( childNode.getAttributes().getNamedItem("InMax") != null) {
							wcmd.mInMax = Integer.parseInt(childNode.getAttributes().getNamedItem("InMax").getNodeValue(), 10);
						}
						for(int k=0; k<childNode.getChildNodes().getLength(); k++) {
							Node xnode = childNode.getChildNodes().item(k);
							String node_name = xnode.getLocalName();
							if( node_name != null ) {
								if( node_name.compareTo("CmdRes") == 0 ) {
									wcmd.mCommandRes = xnode.getFirstChild().getNodeValue();
									break;
								}
							}
						}
						mitem.items.add(wcmd);
					} else if (j_name.compareTo("ReadCmd") == 0) {
						readAllMaxStep++;
						ChildReadItem rcmd = new ChildReadItem();
						rcmd.mParentItem = mitem;
						rcmd.mID = id++;
						rcmd.mTitle = childNode.getAttributes().getNamedItem("Title").getNodeValue();
						rcmd.mCommand = childNode.getAttributes().getNamedItem("Cmd").getNodeValue();
						for(int k=0; k<childNode.getChildNodes().getLength(); k++) {
							Node xnode = childNode.getChildNodes().item(k);
							String node_name = xnode.getLocalName();
							if( node_name != null ) {
								if( node_name.compareTo("CmdRes") == 0 ) {
									String chiStrVal = xnode.getFirstChild().getNodeValue();
									String chiTitle = xnode.getAttributes().getNamedItem("Title").getNodeValue();
									String chiRefID = xnode.getAttributes().getNamedItem("refWmdID").getNodeValue();
									ReadCmdStructur rcmdStructur = new ReadCmdStructur(chiStrVal, chiTitle, chiRefID);
									rcmd.mCommandResColl.add(rcmdStructur);
								}
							}
						}
						mitem.items.add(rcmd);
					} else if (j_name.compareTo("ReadAllCmd") == 0) {
						ChildReadAllItem rcmd = new ChildReadAllItem();
						rcmd.mParentItem = mitem;
						rcmd.mID = id++;
						rcmd.mTitle = childNode.getAttributes().getNamedItem("Title").getNodeValue();
						rcmd.mCommand = childNode.getAttributes().getNamedItem("Cmd").getNodeValue();
						rcmd.mIcon = childNode.getAttributes().getNamedItem("Icon").getNodeValue();
						mitem.items.add(rcmd);
						// If several ReadAllCmd nodes exist, the last one is kept.
						mReadAllCmd = rcmd;
					} else if (j_name.compareTo("WrtReadCmd") == 0) {
						readAllMaxStep++;
						ChildWrtReadItem wrcmd = new ChildWrtReadItem();
						wrcmd.mParentItem = mitem;
						wrcmd.mID = id++;
						wrcmd.mTitle = childNode.getAttributes().getNamedItem("Title").getNodeValue();
						wrcmd.mCommand = childNode.getAttributes().getNamedItem("ReadCmd").getNodeValue();
						wrcmd.mCommand1 = childNode.getAttributes().getNamedItem("Cmd1").getNodeValue();
						wrcmd.mCommand2 = childNode.getAttributes().getNamedItem("Cmd2").getNodeValue();
						wrcmd.mCommandRes = childNode.getAttributes().getNamedItem("CmdRes").getNodeValue();
						wrcmd.mNExeSequence = Integer.parseInt(childNode.getAttributes().getNamedItem("Sequence").getNodeValue());
						Node titleNode = childNode.getAttributes().getNamedItem("UpdateGroupTitle");
						if (titleNode != null) {
							if (titleNode.getNodeValue().compareTo("true") == 0) {
								wrcmd.mBUpdateGroupTitle = true;
							}
						}
						for(int k=0; k<childNode.getChildNodes().getLength(); k++) {
							Node xnode = childNode.getChildNodes().item(k);
							String node_name = xnode.getLocalName();
							if( node_name != null ) {
								if( node_name.compareTo("ReadRes") == 0 ) {
									String chiStrVal = xnode.getFirstChild().getNodeValue();
									String chiTitle = xnode.getAttributes().getNamedItem("Title").getNodeValue();
									// Toggle replies are matched by their position in the list,
									// not by reference.
									String chiRefID ="none";
									ReadCmdStructur rcmdStructur = new ReadCmdStructur(chiStrVal, chiTitle, chiRefID);
									wrcmd.mCommandResColl.add(rcmdStructur);
								}
							}
						}
						mitem.items.add(wrcmd);
						mListWrtReadCmds.add(wrcmd);
					}
				}
			}
		}

		mAdapter.setData(grpItems);
	}

	/**
	 * Clears the pop message with an empty broadcast 1.5 seconds after a read-all starts or a tap
	 * is refused as busy.
	 */
	private class AlertThread extends Thread {
		public void run() {
			try {
				Looper.prepare();
				sleep(1500);
				broadCast_MsgString("ACTION_POP_MSG", "");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts mDelayTime down once a second, broadcasting the message with the seconds left and the
	 * OK string at zero. From 25 it shows 25 down to 1 and then OK, and it ends when the value
	 * reaches -1.
	 */
	private class f_DelayMsg extends Thread {
		public void run() {
			Looper.prepare();
			while(mDelayTime >=0) {
				if (mDelayTime != 0) {
					broadCast_MsgString("ACTION_RATE_MSG", String.format("%s %d second", mDelayMsg, mDelayTime));
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					broadCast_MsgID("ACTION_RATE_MSG", R.string.popSendCmdOK);
				}
				mDelayTime--;
			}
		}
	}

	/**
	 * Sends the text under ACTION_MSG_STRING_KEY through the activity; the action string names the
	 * kind of message.
	 */
	public void broadCast_MsgString(String actionStr, String msg) {
		Intent intent = new Intent(actionStr);
		intent.putExtra("ACTION_MSG_STRING_KEY", msg);
		mFaActivity.sendBroadcast(intent);
	}

	/**
	 * Sends a string resource ID rather than text, under ACTION_MSG_INT_KEY.
	 */
	public void broadCast_MsgID(String actionStr, int msgid) {
		Intent intent = new Intent(actionStr);
		intent.putExtra("ACTION_MSG_INT_KEY", msgid);
		mFaActivity.sendBroadcast(intent);
	}

	/**
	 * Formats the progress percentage and posts a title broadcast; readAllMaxStep must be above
	 * zero.
	 */
	void f_showReadRate() {
		mCmdDspMsg = String.format("%d%%", readAllStep*100 / readAllMaxStep);
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				broadCast_MsgString("ACTION_TITLE_MSG", mCmdDspMsg);
			}
		});
	}

	private static IntentFilter makeMsgIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_UPDATELIST);
        return intentFilter;
	}

	/**
	 * The receiver is registered before the adapter is created, so mAdapter may still be null when
	 * a broadcast arrives.
	 */
	BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (ACTION_UPDATELIST.equals(action)) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
}
