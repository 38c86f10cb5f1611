package com.daltenix.Vertex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.IXRENO.BLEUtility.BLEUtility;
import com.UI.Input.PickerView;
import com.UI.Utility.CmdProcObj;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives MainActivity as a user would: taps on rows of the command list, with the stand-in device
 * behind a fresh BLEUtility link.
 */
class Driver {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final ExpandableListView list;

	/** Starts MainActivity over a new link to a new stand-in device. */
	static Driver start(boolean grantBluetooth) {
		link(null);
		if (grantBluetooth) {
			shadowOf(RuntimeEnvironment.getApplication())
					.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		}
		return new Driver(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/** Puts link in place of the app's BLEUtility; null makes getInstance build a new one. */
	static void link(BLEUtility link) {
		try {
			Field instance = BLEUtility.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, link);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Driver(ActivityController<MainActivity> controller) {
		this.controller = controller;
		activity = controller.get();
		list = activity.findViewById(R.id.animated_expandable_list_view);
	}

	/** Starts with the permissions granted, connects and waits for the read-all to end. */
	static Driver connected() {
		Driver d = start(true);
		d.tapChild(0, 0);
		d.waitForTitle("Read all done");
		return d;
	}

	int groupIndex(String title) {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			if (groupText(i, R.id.textTitle).equals(title)) return i;
		}
		throw new AssertionError("no group " + title);
	}

	String groupText(int group, int viewId) {
		View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	View childRow(int group, int child) {
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	String childText(int group, int child, int viewId) {
		return ((TextView) childRow(group, child).findViewById(viewId)).getText().toString();
	}

	void tapGroup(int group) {
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		idle();
	}

	void tapChild(int group, int child) {
		if (!list.isGroupExpanded(group)) {
			// Opens the group and lays its rows out at once, leaving the queued tasks to the test.
			list.expandGroup(group);
			list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		}
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** Sends a request to the stand-in device as the app frames it, and returns the reply text. */
	static String ask(String cmd) {
		return new String(ask(cmd.getBytes()));
	}

	static byte[] ask(byte[] request) {
		return CmdProcObj.calHexCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addHexCRC(request, false)), false);
	}

	/** Runs the read-all item and waits for its end message. */
	void readAll() {
		activity.setTitle("");
		tapChild(0, 0);
		waitForTitle("Read all done");
	}

	static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Waits for MainActivity's alert with this message. */
	static void waitForAlert(String text) {
		waitFor(() -> (ShadowAlertDialog.getLatestAlertDialog() != null)
				&& text.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** The dialog shown last, once it is laid out. */
	static Dialog dialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Drags a wheel picker by steps rows (up for a later item) and waits for it to settle. */
	static void pick(PickerView picker, int steps) {
		float y = picker.getHeight() / 2f;
		float row = Math.min(picker.getHeight() / 3.05f, 60) * 1.05f;
		long t = 0;
		picker.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, t += 1000, MotionEvent.ACTION_MOVE, 10, y - steps * row, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, t += 1000, MotionEvent.ACTION_UP, 10, y - steps * row, 0));
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	void waitForTitle(String title) {
		waitFor(() -> title.contentEquals(activity.getTitle()));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Runs the main thread's tasks one at a time until cond holds. */
	static void waitFor(BooleanSupplier cond) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			if (!main.isIdle()) {
				main.runOneTask();
			} else {
				main.idleFor(Duration.ofMillis(10));
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}
}
