/*
 * Checks the value dialogs that list items open and the commands they send to the device. Tests
 * seed values with connectedWith, which sends each text request, expects ok and rereads all items
 * so their statuses show the seeded values. A test then taps an item by group and child index and
 * works the dialog's views: seek bars, wheel pickers, the colour wheel or typed text. It taps Set
 * or an alert button and reads the stored value back with a key$ request. A key$ request for a key
 * never set answers sixteen zeros, and statuses mostly show the hex bytes as decimal fields joined
 * by underscores.
 */
package com.daltenix.Vertex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.UI.Input.ColorPickerDialog;
import com.UI.Input.NumberSeekbarDialog;
import com.UI.Input.PickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ValueDialogTest {
	/**
	 * Group indices in the main list, as tapChild and childText take them.
	 */
	private static final int DEVICE = 0, LIGHT = 4, MIDI = 5, FILES = 6;

	private static Driver connectedWith(String... values) {
		Driver d = Driver.connected();
		for (String value : values) assertEquals("ok", Driver.ask(value));
		d.readAll();
		return d;
	}

	private static void set(Dialog dlg) {
		dlg.findViewById(R.id.but_set).performClick();
	}

	/** Opens the item's wheel picker, drags one column by steps rows, taps Set and waits for OK. */
	private static void pickAndSet(Driver d, int group, int child, int column, int steps) {
		d.tapChild(group, child);
		Dialog dlg = Driver.dialog();
		// With steps 0 the picker is left untouched, so Set sends the value the dialog opened
		// with.
		if (steps != 0) Driver.pick(dlg.findViewById(column), steps);
		set(dlg);
		Driver.waitForToast("OK");
	}

	private static void progress(Dialog dlg, int bar, int value) {
		((SeekBar) dlg.findViewById(bar)).setProgress(value);
	}

	/** Touches the colour wheel of the last ColorPickerDialog at its right edge (red), then OK. */
	private static void pickRed() {
		Dialog dlg = Driver.dialog();
		assertTrue(dlg instanceof ColorPickerDialog);
		ViewGroup layout = (ViewGroup) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		View wheel = layout.getChildAt(0);
		float y = wheel.getHeight() / 2f;
		// Touches 5 px inside the wheel's right edge at half its height, with one down and one up
		// event at the same point; the layout's child 1 is then clicked as OK.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() - 5, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wheel.getWidth() - 5, y, 0));
		layout.getChildAt(1).performClick();
	}

	private static EditText alertInput() {
		// The text-input items use an AlertDialog whose custom view is the EditText itself.
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Types text into the value dialog of a text-input item and taps OK. */
	private static void enter(Driver d, int group, int child, String text) {
		d.tapChild(group, child);
		alertInput().setText(text);
		alertButton(DialogInterface.BUTTON_POSITIVE);
	}

	private static void alertButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
	}

	@Test
	public void numberSeekbarStepsClampsAndSends() {
		Driver d = connectedWith("speed$42");
		assertEquals("42", d.childText(LIGHT, 5, R.id.textRespStatus));
		d.tapChild(LIGHT, 5);
		Dialog dlg = Driver.dialog();
		EditText value = dlg.findViewById(R.id.show_color_r);
		assertEquals("42", value.getText().toString());
		// AddOne raises the field from 42 to 43; the later read shows the device still holds 42,
		// so the step alone sends nothing.
		dlg.findViewById(R.id.bn_AddOne).performClick();
		assertEquals("43", value.getText().toString());
		// With an empty field, Set does nothing: the dialog stays open and the device keeps 42.
		value.setText("");
		set(dlg);
		assertTrue(dlg.isShowing());
		assertEquals("speed$42", Driver.ask("speed$"));
		// 150 is above the range, so 100 is sent and shown.
		value.setText("150");
		set(dlg);
		Driver.waitForToast("OK");
		assertEquals("speed$100", Driver.ask("speed$"));
		assertEquals("100", d.childText(LIGHT, 5, R.id.textRespStatus));
	}

	@Test
	public void fileCountAsksBeforeFormattingAndCancelSendsNothing() {
		Driver d = Driver.connected();
		d.tapChild(FILES, 0);
		Dialog dlg = Driver.dialog();
		((EditText) dlg.findViewById(R.id.show_color_r)).setText("4");
		set(dlg);
		// Set first raises a confirmation alert. Its negative button cancels, and the device keeps
		// its unset answer of sixteen zeros.
		Driver.idle();
		alertButton(DialogInterface.BUTTON_NEGATIVE);
		Driver.idle();
		assertEquals("fcnt$0000000000000000", Driver.ask("fcnt$"));

		d.tapChild(FILES, 0);
		dlg = Driver.dialog();
		((EditText) dlg.findViewById(R.id.show_color_r)).setText("4");
		set(dlg);
		Driver.idle();
		// Confirming sends the count, which reads back as fcnt$4.
		alertButton(DialogInterface.BUTTON_POSITIVE);
		Driver.waitForToast("OK");
		assertEquals("fcnt$4", Driver.ask("fcnt$"));
	}

	@Test
	public void seekbarDialogsAndColorPickerSendTheirValues() {
		Driver d = connectedWith("gain$0a141e", "lvrgb$ff8000", "lvyw$3214", "color$000000");
		// gain$0a141e shows as 10_20_30, one decimal field per byte.
		assertEquals("10_20_30", d.childText(LIGHT, 4, R.id.textRespStatus));

		d.tapChild(LIGHT, 4);
		Dialog dlg = Driver.dialog();
		// The green bar at 100 gives byte 0x64, so only the middle byte changes: 0a641e.
		progress(dlg, R.id.seekBar_g, 100);
		set(dlg);
		Driver.waitForToast("OK");
		assertEquals("gain$0a641e", Driver.ask("gain$"));

		d.tapChild(LIGHT, 2);
		dlg = Driver.dialog();
		// The red field shows 0xff as 255; green set to 64 is 0x40, which gives ff4000.
		assertEquals("255", ((TextView) dlg.findViewById(R.id.show_color_r)).getText().toString());
		progress(dlg, R.id.seekBar_g, 64);
		set(dlg);
		Driver.waitForToast("OK");
		assertEquals("lvrgb$ff4000", Driver.ask("lvrgb$"));

		d.tapChild(LIGHT, 3);
		dlg = Driver.dialog();
		// This dialog's bar runs to 100; the value 30 becomes 0x1e in the last byte, and 0x32 is
		// kept.
		assertEquals(100, ((SeekBar) dlg.findViewById(R.id.seekBar_b)).getMax());
		progress(dlg, R.id.seekBar_b, 30);
		set(dlg);
		Driver.waitForToast("OK");
		assertEquals("lvyw$321e", Driver.ask("lvyw$"));

		d.tapChild(LIGHT, 1);
		// Red picked on the wheel is sent as ff0000 and shown as 255_0_0.
		pickRed();
		Driver.waitForToast("OK");
		assertEquals("color$ff0000", Driver.ask("color$"));
		assertEquals("255_0_0", d.childText(LIGHT, 1, R.id.textRespStatus));
	}

	@Test
	public void scheduleSendsModeTimesAndColourAndReadsBack() {
		// The bytes are 01 07 12 15 0a, then the colour 00ff00. 0x07 and 0x12 give the start time
		// 7:18, and 0x15 and 0x0a give the end time 21:10.
		Driver d = connectedWith("sched$010712150a00ff00");
		// The status keeps whole words up to 20 characters.
		assertEquals(" BT 7:18~21:10", d.childText(LIGHT, 6, R.id.textRespStatus));
		d.tapChild(LIGHT, 6);
		Dialog dlg = Driver.dialog();
		// One step on end_hour turns 21 into 22 (0x16); with red picked, the colour bytes become
		// ff0000.
		Driver.pick(dlg.findViewById(R.id.end_hour), 1);
		dlg.findViewById(R.id.but_color).performClick();
		pickRed();
		set(dlg);
		Driver.waitForToast("OK");
		assertEquals("sched$010712160aff0000", Driver.ask("sched$"));
		d.readAll();
		assertEquals(" BT 7:18~22:10", d.childText(LIGHT, 6, R.id.textRespStatus));
	}

	@Test
	public void wheelPickersSendWhatIsPicked() {
		Driver d = connectedWith("dmx$ff010203", "enp$0102030400100020", "enpspd$01020304", "enpnote$14010203");
		assertEquals("N_1_2_3", d.childText(LIGHT, 7, R.id.textRespStatus));
		pickAndSet(d, LIGHT, 7, R.id.tick, 0);
		assertEquals("dmx$ff010203", Driver.ask("dmx$"));
		// 0xff in the first byte shows as N; one step on that column turns it into 0x00 and keeps
		// the other bytes.
		pickAndSet(d, LIGHT, 7, R.id.tick, 1);
		assertEquals("dmx$00010203", Driver.ask("dmx$"));

		assertEquals("ON_2_3_4_16_32", d.childText(MIDI, 0, R.id.textRespStatus));
		// The last two-byte field, 0x0020 (32), steps to 0x0021.
		pickAndSet(d, MIDI, 0, R.id.enpstopled, 1);
		assertEquals("enp$0102030400100021", Driver.ask("enp$"));

		// One step on decay changes only the fourth byte, from 04 to 05.
		pickAndSet(d, MIDI, 1, R.id.decay, 1);
		assertEquals("enpspd$01020305", Driver.ask("enpspd$"));

		// 20 is in the second block (3-pitch), whose columns are labelled Pitch1 to Pitch3.
		d.tapChild(MIDI, 2);
		Dialog dlg = Driver.dialog();
		assertEquals("Pitch1", ((TextView) dlg.findViewById(R.id.tv_attackon)).getText().toString());
		Driver.pick(dlg.findViewById(R.id.tick), 16);
		assertEquals("Channel End", ((TextView) dlg.findViewById(R.id.tv_attackon)).getText().toString());
		set(dlg);
		// 16 steps from 20 (0x14) reach the row labelled Channel End, which is sent as 0x24 = 36
		// with the other bytes cleared. waitFor polls the device until it holds that value.
		Driver.waitFor(() -> Driver.ask("enpnote$").equals("enpnote$24000000"));

		// 255 stands last in a 3-pitch column, so one row down from it is 127.
		assertEquals("ok", Driver.ask("enpnote$14ff0203"));
		d.readAll();
		pickAndSet(d, MIDI, 2, R.id.attackon, -1);
		assertEquals("enpnote$147f0203", Driver.ask("enpnote$"));
	}

	@Test
	public void aDragOfExactlyHalfARowEnds() throws InterruptedException {
		// Builds a PickerView outside any dialog and measures it at 100 by 300 px.
		PickerView picker = new PickerView(RuntimeEnvironment.getApplication(), null);
		picker.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// At 300 px high a row is 60 * 1.05 px.
		float half = 60 * 1.05f / 2.0f;
		// The drag runs on its own daemon thread. If the half-row move never returns, join gives
		// up after 5 s, the thread still alive fails the test, and being a daemon it doesn't keep
		// the JVM running.
		Thread drag = new Thread(() -> {
			picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
			// A single move to y = -31.5 px, exactly half of a 63 px row.
			picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, -half, 0));
		});
		drag.setDaemon(true);
		drag.start();
		drag.join(5000);
		assertFalse(drag.isAlive());
	}

	@Test
	public void numberTextAndHexItemsSendTypedValues() {
		Driver d = Driver.connected();
		enter(d, DEVICE, 2, "77");
		Driver.waitForToast("OK");
		assertEquals("bright$77", Driver.ask("bright$"));

		enter(d, DEVICE, 3, "Lobby");
		Driver.waitForToast("OK");
		assertEquals("name$Lobby", Driver.ask("name$"));

		// zz is not hex, so nothing is stored, and wrhdr still reads as the device's default ok.
		enter(d, DEVICE, 4, "0a:zz");
		Driver.waitForToast("Input Hex Error");
		assertEquals("ok", Driver.ask("wrhdr"));

		enter(d, DEVICE, 4, "0a:0b:0c:00:0d");
		// The device accepts the header only when its checksum byte makes the bytes add up to 0.
		Driver.waitForToast("OK");
		// The typed 00 in the fourth place is replaced by 0xd2: 0x0a + 0x0b + 0x0c + 0x0d = 46,
		// and 46 + 210 = 256, which is 0 in a byte.
		assertEquals("wrhdr 0a:0b:0c:d2:0d", Driver.ask("wrhdr"));
	}

	@Test
	public void noneSendsAtOnceAndConfirmAsksFirst() {
		Driver d = connectedWith("fcnt$4", "fsize$020010");
		// Child 1 of Device sends straight away, with no dialog, and ends in the OK toast.
		d.tapChild(DEVICE, 1);
		Driver.waitForToast("OK");
		assertEquals("ok", Driver.ask("blink"));

		d.tapChild(FILES, 4);
		Driver.idle();
		// Child 4 of Files only opens a confirmation. The slot size stays 0x10 until the positive
		// button is tapped, and then it reads 0.
		assertEquals("fsize$020010", Driver.ask("fsize$02"));
		alertButton(DialogInterface.BUTTON_POSITIVE);
		Driver.waitForToast("OK");
		assertEquals("fsize$020000", Driver.ask("fsize$02"));
	}

	@Test
	public void audioItemPassesThePcbCheck() {
		Driver d = Driver.connected();
		d.tapChild(DEVICE, 5);
		Dialog dlg = Driver.dialog();
		// The audio item opens a NumberSeekbarDialog; typing 9 and tapping Set stores audwlvl$9.
		assertTrue(dlg instanceof NumberSeekbarDialog);
		((EditText) dlg.findViewById(R.id.show_color_r)).setText("9");
		set(dlg);
		Driver.waitForToast("OK");
		assertEquals("audwlvl$9", Driver.ask("audwlvl$"));
	}
}
