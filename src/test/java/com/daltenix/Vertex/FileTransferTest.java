/*
 * Tests the Files group of the app's list after Driver.connected(), moving data between the public
 * Downloads folder and the device's slots and EDID blocks. Each test taps a Files child by index
 * and answers the dialog that opens, either a name prompt through okName or a file list through
 * pickFile. It then waits for a toast or alert and checks the file in Downloads and the device
 * state, read back with text requests or the binary slot read. The file count sent with fcnt$
 * decides which slots can be used, so several tests send it first.
 */
package com.daltenix.Vertex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
	/**
	 * Index of the Files group in the main list (MainActivityTest finds its title at group 6),
	 * passed as tapChild's group argument.
	 */
	private static final int FILES = 6;
	private File downloads;

	/**
	 * Runs before each test so every test writes into an existing Downloads folder; mkdirs leaves
	 * an existing folder as it is.
	 */
	@Before
	public void makeDownloads() {
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
	}

	private File file(String name) {
		return new File(downloads, name);
	}

	/**
	 * Idles through Driver before taking the most recent AlertDialog that Robolectric recorded, so
	 * callers don't idle after a tap themselves.
	 */
	private static AlertDialog alert() {
		Driver.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps OK on the name dialog of a file item. */
	private static void okName() {
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Picks a file by name from the file list dialog. */
	private static void pickFile(String name) {
		AlertDialog list = alert();
		ListAdapter adapter = list.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compares each list entry with the name and clicks every match; when no entry
			// matches, nothing is clicked.
			if (adapter.getItem(i).equals(name)) shadowOf(list).clickOnItem(i);
		}
	}

	/** The device's slot data, read with a binary frd request. */
	private static byte[] slot(int id, int cnt) {
		// Request layout: four command bytes, the slot id at byte 4, a two-byte big-endian offset
		// (here 0) at bytes 5 and 6, and the byte count at byte 7. The reply repeats these 8 bytes
		// before the data, so they are cut off. A cnt above 255 wraps when cast to a byte.
		byte[] rsp = Driver.ask(new byte[] {'f', 'r', 'd', '.', (byte) id, 0, 0, (byte) cnt});
		return Arrays.copyOfRange(rsp, 8, rsp.length);
	}

	private void writeRec() throws IOException {
		// A 36-byte record file: a 16-byte text header, then the 20 body bytes copied in at offset
		// 16.
		byte[] rec = new byte[36];
		System.arraycopy("AwowoRecV100----".getBytes(StandardCharsets.ISO_8859_1), 0, rec, 0, 16);
		byte[] body = {0x12, 0x34, 1, 2, 3, 4, 5, 0x10, 6, 7, 8, 9, 10, (byte) 0xB0, 1, 1, 1, 1, 1, (byte) 0xF0};
		System.arraycopy(body, 0, rec, 16, body.length);
		Files.write(file("drums.rec").toPath(), rec);
	}

	@Test
	public void slotsOtherThanZeroAreLockedUntilTheFileCountAllowsThem() throws IOException {
		// Child 3 answers with the lock alert until fcnt$3 is sent; after that the same tap opens
		// the file list, whose only entry is a.bin.
		Driver d = Driver.connected();
		Files.write(file("a.bin").toPath(), new byte[20]);
		d.tapChild(FILES, 3);
		Driver.waitForAlert("This slot is locked. Set the file count first.");
		Driver.ask("fcnt$3");
		d.tapChild(FILES, 3);
		assertEquals(1, alert().getListView().getAdapter().getCount());
	}

	@Test
	public void drumRecordIsConvertedAndUploaded() throws IOException {
		Driver d = Driver.connected();
		Driver.ask("fcnt$4");
		writeRec();
		d.tapChild(FILES, 1);
		pickFile("drums.rec");
		Driver.waitForToast("OK");
		// Two records are kept (byte order 2,1,0, then 0x99, the mapped character, byte 4) and
		// the third, an unknown kind, is counted in the header.
		assertEquals("fsize$01000c", Driver.ask("fsize$01"));
		// slot(1, 12) reads exactly the 12 bytes that fsize reports (0x000c), which are the two
		// converted records of six bytes each.
		assertArrayEquals(new byte[] {3, 2, 1, (byte) 0x99, '.', 5, 8, 7, 6, (byte) 0x99, 'P', 'P'}, slot(1, 12));
		// fhead answers with the slot's 14 header bytes as 28 hex digits after the 8-character
		// prefix.
		assertEquals("fhead$01526563443039123400012d2d2d2d", Driver.ask("fhead$01"));
		// The upload leaves no converted .bin beside the source file in Downloads.
		assertFalse(file("drums.rec.bin").exists());
	}

	@Test
	public void slotGoesToABinFileAndBackToAnotherSlot() throws IOException {
		Driver d = Driver.connected();
		Driver.ask("fcnt$4");
		// Child 2 saves slot 1, which is still empty at this point, so the name prompt ends in the
		// no-data alert.
		d.tapChild(FILES, 2);
		okName();
		Driver.waitForAlert("The slot holds no data");

		writeRec();
		d.tapChild(FILES, 1);
		pickFile("drums.rec");
		Driver.waitForToast("OK");
		d.tapChild(FILES, 2);
		okName();
		Driver.waitForToast("OK");
		byte[] bin = Files.readAllBytes(file("slot1.bin").toPath());
		// 28 bytes = a 2-byte big-endian size (0, 12), then the 14 header bytes (starting with
		// Rec), then the 12 data bytes.
		assertEquals(28, bin.length);
		assertArrayEquals(new byte[] {0, 12, 'R', 'e', 'c'}, Arrays.copyOf(bin, 5));

		// Child 3 loads the saved file into slot 2; its size, data and header must then match
		// those of slot 1.
		d.tapChild(FILES, 3);
		pickFile("slot1.bin");
		Driver.waitForToast("OK");
		assertEquals("fsize$02000c", Driver.ask("fsize$02"));
		assertArrayEquals(slot(1, 12), slot(2, 12));
		// substring(8) drops the "fhead$0N" prefix, so only the header hex is compared.
		assertEquals(Driver.ask("fhead$01").substring(8), Driver.ask("fhead$02").substring(8));
	}

	@Test
	public void loadingRefusesMissingAndTooLargeFiles() throws IOException {
		Driver d = Driver.connected();
		Driver.ask("fcnt$4");
		d.tapChild(FILES, 3);
		Driver.waitForAlert("No file found in Downloads");

		// The device holds 8 units of 512 bytes, less the 16-byte header.
		byte[] big = new byte[16 + 8 * 512 - 15];
		// Bytes 2 to 4 match the start of the header in a saved slot file (see slot1.bin above),
		// so the refusal the test reaches is the size one.
		big[2] = 'R';
		big[3] = 'e';
		big[4] = 'c';
		Files.write(file("big.bin").toPath(), big);
		d.tapChild(FILES, 3);
		pickFile("big.bin");
		Driver.waitForAlert("The file is too large for the device");
		// The refused file leaves slot 2 empty, with size 0.
		assertEquals("fsize$020000", Driver.ask("fsize$02"));
	}

	@Test
	public void reportIsSavedAsATimestampedTextFile() throws IOException {
		Driver d = Driver.connected();
		// The device keeps "opmode 1" under its first word, and its report lists the stored values
		// one per line, each ended with a carriage return.
		Driver.ask("opmode 1");
		d.tapChild(FILES, 5);
		okName();
		Driver.waitForToast("OK");
		// Matches a four-digit field and two two-digit fields, an underscore, three more two-digit
		// fields, then _DeviceReport.txt; exactly one such file must appear.
		String[] names = downloads.list((dir, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_DeviceReport\\.txt"));
		assertEquals(1, names.length);
		String text = new String(Files.readAllBytes(file(names[0]).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith("DeviceReport\r"));
		assertTrue(text, text.contains("\ropmode 1\r"));
	}

	@Test
	public void edidGoesToAFileAndBack() throws IOException {
		Driver d = Driver.connected();
		// Child 6 saves the EDID block to the named file, and child 7 further down loads it back.
		d.tapChild(FILES, 6);
		okName();
		Driver.waitForAlert("Write to file edid0.bin OK");
		byte[] edid = Files.readAllBytes(file("edid0.bin").toPath());
		assertEquals(256, edid.length);
		// The device's block starts with 00 followed by a run of ff bytes, so the first three
		// bytes are 0, 0xff, 0xff.
		assertArrayEquals(new byte[] {0, (byte) 0xff, (byte) 0xff}, Arrays.copyOf(edid, 3));

		edid[100] = 0x55;
		Files.write(file("edid0.bin").toPath(), edid);
		d.tapChild(FILES, 7);
		okName();
		Driver.waitForToast("OK");
		// edidbufget$01 copies block 1 into the device buffer. edidbufrd$60 answers 0x22, the
		// address, then 32 bytes from 0x60, so byte 100 sits at 2 + 100 - 96 = 6.
		Driver.ask("edidbufget$01");
		byte[] rsp = Driver.ask("edidbufrd$60".getBytes());
		assertEquals(0x55, rsp[2 + 100 - 0x60]);

		// A 200-byte file is short of the 256 bytes of a block, so loading it ends in the read
		// error.
		Files.write(file("edid0.bin").toPath(), new byte[200]);
		d.tapChild(FILES, 7);
		okName();
		Driver.waitForAlert("EDID File Read Error");

		// A folder in the file's place makes the write fail.
		file("edid0.bin").delete();
		file("edid0.bin").mkdir();
		d.tapChild(FILES, 6);
		okName();
		Driver.waitForAlert("EDID File Write Error");
	}
}
