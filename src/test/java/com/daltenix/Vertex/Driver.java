package com.daltenix.Vertex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.IXRENO.BLEUtility.BLEUtility;
import com.UI.Utility.CmdProcObj;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	Driver(boolean grantBluetooth) {
		try {
			Field instance = BLEUtility.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (grantBluetooth) {
			shadowOf(RuntimeEnvironment.getApplication())
					.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.animated_expandable_list_view);
	}

	/** Starts with the permissions granted, connects and waits for the read-all to end. */
	static Driver connected() {
		Driver d = new Driver(true);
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
		if (!list.isGroupExpanded(group)) list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		idle();
	}

	/** Sends a request to the stand-in device as the app frames it, and returns the reply text. */
	static String ask(String cmd) {
		return new String(CmdProcObj.calCRC(BLEUtility.getInstance().writeCmd(CmdProcObj.addCRC(cmd, false)), false));
	}

	void waitForTitle(String title) {
		waitFor(() -> title.contentEquals(activity.getTitle()));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
