/*
 * Robolectric tests that use Driver to tap rows of MainActivity's command list. They check what
 * the app shows: the activity title, group and child row text, check marks, toasts and theme
 * colours. They also read the device's state back through Driver.ask, which frames each request
 * with CmdProcObj. Each test begins from Driver.start or Driver.connected, which put a fresh
 * BLEUtility in place. Most waits run the main looper one task at a time, with a 15 second limit.
 */
package com.daltenix.Vertex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.IXRENO.BLEUtility.BLEUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandListTest {
	/**
	 * Builds the child row anew through the adapter rather than reading an on-screen view, so the
	 * result reflects the adapter's current state.
	 */
	private static boolean checked(Driver d, int group, int child) {
		return ((CheckBox) d.childRow(group, child).findViewById(R.id.chkWt)).isChecked();
	}

	@Test
	public void tapWithoutPermissionAsksThenConnectsAndReadsAll() {
		Driver d = Driver.start(false);
		d.tapChild(0, 0);
		// Without the permissions the first tap only asks for them, so no connection is made.
		assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(d.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(BLEUtility.getInstance().isConnect());

		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		List<String> titles = new ArrayList<String>();
		d.tapChild(d.groupIndex("Mode"), 1);
		Driver.waitFor(() -> {
			String t = d.activity.getTitle().toString();
			// Only changes of title are recorded, so titles.get(1) is the first title after the
			// one shown at the start.
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(t)) titles.add(t);
			return t.equals("Read all done");
		});
		assertTrue(BLEUtility.getInstance().isConnect());
		assertTrue(titles.toString(), titles.get(1).endsWith("%"));
		// The tap that connected is dropped: the mode was never written, so it reads as out of date.
		assertEquals("out of date", d.groupText(d.groupIndex("Mode"), R.id.textRespStatus));
		assertEquals("ok", Driver.ask("opmode"));
	}

	@Test
	public void readAllTicksTheItemTheDeviceReportsAndIgnoresTapsWhileBusy() {
		Driver d = Driver.connected();
		int mode = d.groupIndex("Mode");
		Driver.ask("opmode 1");
		// Frames 100 ms apart keep the read-all running while the test taps.
		BLEUtility.setCmdDelay(100);
		d.tapChild(0, 0);
		Driver.waitFor(() -> d.activity.getTitle().toString().endsWith("%"));
		// This tap comes while the read-all is running. The device staying at opmode 1 shows that
		// the tap was ignored.
		d.tapChild(mode, 2);
		d.waitForTitle("Read all done");
		assertEquals("opmode 1", Driver.ask("opmode"));
		assertEquals("Party", d.groupText(mode, R.id.textRespStatus));
		assertTrue(checked(d, mode, 1));
		assertFalse(checked(d, mode, 0));

		// Replies that fail their check are taken as no reply, and the read-all still ends.
		BLEUtility noisy = new BLEUtility() {
			@Override
			public synchronized byte[] writeCmd(byte[] frame) {
				byte[] rsp = super.writeCmd(frame);
				rsp[rsp.length - 1] ^= 1;
				return rsp;
			}
		};
		noisy.connect();
		Driver.link(noisy);
		// Passes only if "Read all done" still appears within waitFor's 15 second limit.
		d.readAll();
	}

	@Test
	public void selectMovesTheTickAndOpmodeRunsTheCountdown() {
		Driver d = Driver.connected();
		int mode = d.groupIndex("Mode");
		d.tapChild(mode, 2);
		Driver.waitFor(() -> d.activity.getTitle().toString().startsWith("Wait reboot"));
		assertEquals("opmode 2", Driver.ask("opmode"));
		assertEquals("Studio", d.groupText(mode, R.id.textRespStatus));
		assertTrue(checked(d, mode, 2));
		// The countdown is given 30 seconds, twice waitFor's limit. Each idle advances the looper
		// by 200 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!d.activity.getTitle().toString().equals("OK") && System.currentTimeMillis() < end) {
			Driver.idle();
		}
		assertEquals("OK", d.activity.getTitle().toString());
	}

	@Test
	public void iconSelectShowsCheckedIcon() {
		Driver d = Driver.connected();
		int led = d.groupIndex("LED type");
		// The device's ledtype$ matches no result yet.
		assertEquals("User", d.groupText(led, R.id.textRespStatus));
		d.tapChild(led, 1);
		Driver.waitForToast("OK");
		// ● marks the selected child's icon and ○ the others.
		Driver.waitFor(() -> d.childText(led, 1, R.id.lstChildItemIcon).equals("●"));
		assertEquals("○", d.childText(led, 0, R.id.lstChildItemIcon));
		assertEquals("RGBW", d.groupText(led, R.id.textRespStatus));
		assertEquals("ledtype$02", Driver.ask("ledtype$"));
	}

	@Test
	public void toggleAlternatesAndUpdatesTheGroupTitle() {
		Driver d = Driver.connected();
		int light = d.groupIndex("Light");
		d.tapChild(light, 0);
		Driver.waitFor(() -> d.groupText(light, R.id.textRespStatus).equals("On"));
		// Prefixing "light " lets the message show the reply text when the assertion fails.
		assertEquals("light light on", "light " + Driver.ask("light"));
		d.tapChild(light, 0);
		Driver.waitFor(() -> d.groupText(light, R.id.textRespStatus).equals("Off"));
		assertEquals("light off", Driver.ask("light"));
	}

	@Test
	public void appItemsAreKeptInSettingsAndReadBackAfterRecreate() {
		Driver d = Driver.connected();
		int app = d.groupIndex("App options");
		d.tapChild(app, 1);
		d.tapChild(app, 2);
		Driver.waitFor(() -> DalteNixSetting.getStrData("app:sound").equals("on"));
		// The unit item stores its full command text, while the sound item stores only "on".
		Driver.waitFor(() -> DalteNixSetting.getStrData("app:unit").equals("app:unit imperial"));
		assertEquals("ok", Driver.ask("app:unit"));

		Bundle state = new Bundle();
		// Saving state and then destroying the activity makes the rebuilt one restore its fragment
		// through MainActivity's else branch.
		d.controller.saveInstanceState(state).pause().stop().destroy();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup(state);
		Driver d2 = new Driver(again);
		// This tap reads everything again, so the group text can come only from what was kept in
		// settings and on the device.
		d2.tapChild(0, 0);
		d2.waitForTitle("Read all done");
		assertEquals("Imperial", d2.groupText(app, R.id.textRespStatus));
		assertTrue(checked(d2, app, 1));
		assertEquals("Sound on", d2.childText(app, 2, R.id.textRespStatus));
	}

	@Test
	public void connectSyncsTheClockAndATapResendsItAfterAnHour() throws Exception {
		Driver d = Driver.connected();
		Calendar now = Calendar.getInstance();
		String rtc = Driver.ask("rtc$");
		// The reply begins "rtc$" followed by the hour in two hex digits. For example, 14:00 gives
		// "rtc$0e".
		assertEquals(String.format("rtc$%02x", now.get(Calendar.HOUR_OF_DAY)), rtc.substring(0, 6));
		assertEquals(10, rtc.length());

		Driver.ask("rtc$000000");
		d.tapChild(d.groupIndex("Mode"), 0);
		// A tap soon after connecting leaves the zeroed clock alone.
		assertEquals("rtc$000000", Driver.ask("rtc$"));
		Driver.waitForToast("OK");
		ExpandaListActivity f = (ExpandaListActivity) d.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Field sync = ExpandaListActivity.class.getDeclaredField("gSyncTime");
		sync.setAccessible(true);
		// Moves the last sync 61 * 60 * 1000 = 3,660,000 ms into the past, just over an hour, so
		// the next tap sends the clock again.
		sync.setLong(f, System.currentTimeMillis() - 61 * 60 * 1000);
		d.tapChild(d.groupIndex("Mode"), 0);
		assertFalse(Driver.ask("rtc$").equals("rtc$000000"));
		Driver.waitForToast("OK");
	}

	@Test
	public void cmdDelaySpacesTheFrames() {
		Driver.connected();
		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) Driver.ask("opmode");
		// Ten requests in a row must take at least 90 ms in total.
		assertTrue(System.currentTimeMillis() - start >= 90);
	}

	@Test
	public void darkThemeRedrawsTheGroupRows() {
		Driver d = Driver.start(false);
		shadowOf(d.activity).clickMenuItem(R.id.menu_darkTheme);
		Driver.idle();
		// The first group row takes a black background and white title text after one menu click.
		assertEquals(Color.BLACK, ((ColorDrawable) d.list.getChildAt(0).getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) d.list.getChildAt(0).findViewById(R.id.textTitle)).getCurrentTextColor());
	}

	@Test
	public void theListRedrawsAfterEachResult() {
		Driver d = Driver.connected();
		int light = d.groupIndex("Light");
		TextView status = d.list.getChildAt(light).findViewById(R.id.textRespStatus);
		assertNotNull(status);
		d.tapChild(light, 0);
		// The status view is looked up again on every check, because the rows are rebuilt after
		// each result.
		Driver.waitFor(() -> ((TextView) d.list.getChildAt(light).findViewById(R.id.textRespStatus)).getText().toString().equals("On"));
	}
}
