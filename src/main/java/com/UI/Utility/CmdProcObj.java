package com.UI.Utility;

/**
 * Frames exchanged with the device: a start byte, the payload length in two bytes (big-endian),
 * the payload, then a CRC-16 (CCITT, initial value 0xFFFF) over all that comes before it.
 * In every method the boolean tells whether the frame is also written to the log.
 */
public class CmdProcObj {
	private static final String mTag = "CmdProcObj";
	private static final int C_StartByte = 0xA5;
	private static final int C_HeadLen = 3;

	public static byte[] addCRC(String text, boolean log) {
		return addHexCRC(text.getBytes(), log);
	}

	public static byte[] addHexCRC(byte[] data, boolean log) {
		byte[] frame = new byte[data.length + C_HeadLen + 2];
		frame[0] = (byte) C_StartByte;
		frame[1] = (byte) ((data.length >> 8) & 0xff);
		frame[2] = (byte) (data.length & 0xff);
		System.arraycopy(data, 0, frame, C_HeadLen, data.length);
		int crc = crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) ((crc >> 8) & 0xff);
		frame[frame.length - 1] = (byte) (crc & 0xff);
		if (log) MyLog.d(mTag, "frame out " + toHex(frame));
		return frame;
	}

	public static byte[] calCRC(byte[] frame, boolean log) {
		return calHexCRC(frame, log);
	}

	/**
	 * Returns the payload of frame, or null for a null, short or corrupt frame.
	 */
	public static byte[] calHexCRC(byte[] frame, boolean log) {
		if (log && (frame != null)) MyLog.d(mTag, "frame in " + toHex(frame));
		if ((frame == null) || (frame.length < C_HeadLen + 2) || ((frame[0] & 0xff) != C_StartByte)) {
			return null;
		}
		int len = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
		if (frame.length != len + C_HeadLen + 2) {
			return null;
		}
		int crc = ((frame[frame.length - 2] & 0xff) << 8) | (frame[frame.length - 1] & 0xff);
		if (crc != crc16(frame, frame.length - 2)) {
			return null;
		}
		byte[] data = new byte[len];
		System.arraycopy(frame, C_HeadLen, data, 0, len);
		return data;
	}

	private static int crc16(byte[] buf, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= (buf[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
		}
		return crc & 0xffff;
	}

	private static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
