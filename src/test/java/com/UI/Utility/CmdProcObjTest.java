/*
 * Checks CmdProcObj framing. A two-byte payload gives a 7-byte frame: one start byte, two length
 * bytes, the payload from index 3, and two CRC bytes. Unframing returns the payload. A null frame,
 * a frame shorter than 5 bytes, a payload with one flipped bit, or a frame missing its last byte
 * each yields null.
 */
package com.UI.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CmdProcObjTest {
	@Test
	public void framePutsThePayloadAtIndexThreeAndGivesItBack() {
		byte[] frame = CmdProcObj.addCRC("ok", false);
		assertEquals(7, frame.length);
		assertEquals('o', frame[3]);
		assertEquals('k', frame[4]);
		assertArrayEquals("ok".getBytes(), CmdProcObj.calCRC(frame, false));
		assertArrayEquals(new byte[] {0, (byte) 0xff}, CmdProcObj.calHexCRC(CmdProcObj.addHexCRC(new byte[] {0, (byte) 0xff}, false), false));
	}

	@Test
	public void nullShortAndCorruptFramesGiveNull() {
		assertNull(CmdProcObj.calCRC(null, false));
		assertNull(CmdProcObj.calCRC(new byte[] {(byte) 0xA5, 0, 0, 0}, false));
		byte[] frame = CmdProcObj.addCRC("opmode 1", false);
		// Index 5 is a payload byte, so the length still matches and only the CRC check rejects
		// it.
		frame[5] ^= 1;
		assertNull(CmdProcObj.calCRC(frame, false));
		byte[] cut = CmdProcObj.addCRC("opmode 1", false);
		// Dropping one byte breaks the declared length before the CRC is ever compared.
		assertNull(CmdProcObj.calHexCRC(java.util.Arrays.copyOf(cut, cut.length - 1), false));
	}
}
