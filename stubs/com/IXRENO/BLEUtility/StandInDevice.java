// Stand-in for the controller at the far end of the BLE link (a device, not rebuilt here): it
// answers each request frame from the state it keeps, by the rules of the project's notes.
package com.IXRENO.BLEUtility;

import com.UI.Utility.CmdProcObj;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class StandInDevice {
	private static final int C_SlotUnits = 8;
	private static final String C_ReportName = "DeviceReport";

	private static class Slot {
		byte[] data = new byte[C_SlotUnits * 512];
		byte[] head = new byte[14];
		int size = 0;
	}

	private final Map<String, String> mValues = new TreeMap<String, String>();
	private final Map<Integer, Slot> mSlots = new HashMap<Integer, Slot>();
	private final Map<Integer, byte[]> mEdids = new HashMap<Integer, byte[]>();
	private byte[] mEdidBuf = new byte[256];
	private List<String> mReport = null;

	byte[] answer(byte[] frame) {
		byte[] req = CmdProcObj.calHexCRC(frame, false);
		byte[] rsp;
		try {
			rsp = (req == null) ? text("exeerr") : reply(req, new String(req, StandardCharsets.ISO_8859_1));
		} catch (RuntimeException e) {
			rsp = text("exeerr");
		}
		return CmdProcObj.addHexCRC(rsp, false);
	}

	private byte[] reply(byte[] req, String cmd) {
		if (cmd.startsWith("fwr.")) {
			int cnt = req[7] & 0xff;
			System.arraycopy(req, 8, slot(req[4]).data, offset(req), cnt);
			return text("ok");
		} else if (cmd.startsWith("frd.")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(req, 0, 8);
			out.write(slot(req[4]).data, offset(req), req[7] & 0xff);
			return out.toByteArray();
		} else if (cmd.equals("fsmax$")) {
			return text(String.format("fsmax$%02x", C_SlotUnits));
		} else if (cmd.startsWith("fsize$")) {
			Slot slot = slot(Integer.parseInt(cmd.substring(6, 8), 16));
			if (cmd.length() == 8) return text(String.format("%s%04x", cmd, slot.size));
			slot.size = Integer.parseInt(cmd.substring(8, 12), 16);
			return text("ok");
		} else if (cmd.startsWith("fhead$")) {
			Slot slot = slot(Integer.parseInt(cmd.substring(6, 8), 16));
			if (cmd.length() == 8) return text(cmd + hex(slot.head, ""));
			for (int i = 0; i < 14; i++) {
				slot.head[i] = (byte) Integer.parseInt(cmd.substring(8 + 2 * i, 10 + 2 * i), 16);
			}
			return text("ok");
		} else if (cmd.startsWith("ferase$")) {
			mSlots.put(Integer.parseInt(cmd.substring(7, 9), 16), new Slot());
			return text("ok");
		} else if (cmd.startsWith("edidbufget$")) {
			mEdidBuf = edid(Integer.parseInt(cmd.substring(11, 13), 16)).clone();
			return text("ok");
		} else if (cmd.startsWith("edidbufrd$")) {
			int addr = Integer.parseInt(cmd.substring(10, 12), 16);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0x22);
			out.write(addr);
			out.write(mEdidBuf, addr, 32);
			return out.toByteArray();
		} else if (cmd.startsWith("edidbufwr.")) {
			System.arraycopy(req, 12, mEdidBuf, req[10] & 0xff, req[11] & 0xff);
			return text("ok");
		} else if (cmd.startsWith("edidbufset$")) {
			mEdids.put(Integer.parseInt(cmd.substring(11, 13), 16), mEdidBuf.clone());
			return text("ok");
		} else if (cmd.equals("if_pcb")) {
			return new byte[] {0, 'P', 'C', 'B', 1};
		} else if (cmd.equals("rptget")) {
			return text(nextReportLine());
		}

		int sp = cmd.indexOf(' ');
		if ((sp > 0) && (cmd.startsWith("wrhdr ") || !printable(cmd))) {
			int sum = 0;
			for (int i = sp + 1; i < req.length; i++) sum += req[i];
			if (cmd.startsWith("wrhdr ") && ((sum & 0xff) != 0)) return text("exeerr");
			mValues.put(cmd.substring(0, sp), cmd.substring(0, sp) + " " + hex(cmd.substring(sp + 1).getBytes(StandardCharsets.ISO_8859_1), ":"));
			return text("ok");
		} else if (!printable(cmd) || cmd.isEmpty()) {
			return text("unsupport");
		}
		int dollar = cmd.indexOf('$');
		if (dollar >= 0) {
			String key = cmd.substring(0, dollar + 1);
			String value = cmd.substring(dollar + 1);
			if (value.isEmpty()) {
				return text(key + (mValues.containsKey(key) ? mValues.get(key) : "0000000000000000"));
			}
			mValues.put(key, value);
			return text("ok");
		} else if (sp > 0) {
			mValues.put(cmd.substring(0, sp), cmd);
			return text(cmd.substring(0, sp) + " ok");
		}
		return text(mValues.containsKey(cmd) ? mValues.get(cmd) : "ok");
	}

	/**
	 * The report is made from the stored values at its first line; "ok" follows its last line.
	 */
	private String nextReportLine() {
		if (mReport == null) {
			mReport = new ArrayList<String>();
			mReport.add(C_ReportName);
			for (Map.Entry<String, String> e : mValues.entrySet()) {
				mReport.add(e.getKey().endsWith("$") ? e.getKey() + e.getValue() : e.getValue());
			}
		}
		if (mReport.isEmpty()) {
			mReport = null;
			return "ok";
		}
		return mReport.remove(0) + "\r";
	}

	private Slot slot(int id) {
		if (!mSlots.containsKey(id & 0xff)) mSlots.put(id & 0xff, new Slot());
		return mSlots.get(id & 0xff);
	}

	private static int offset(byte[] req) {
		return ((req[5] & 0xff) << 8) | (req[6] & 0xff);
	}

	private byte[] edid(int id) {
		if (!mEdids.containsKey(id)) {
			byte[] block = new byte[256];
			for (int i = 0; i < 256; i++) block[i] = (byte) i;
			byte[] head = {0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0};
			System.arraycopy(head, 0, block, 0, head.length);
			mEdids.put(id, block);
		}
		return mEdids.get(id);
	}

	private static boolean printable(String s) {
		for (char c : s.toCharArray()) {
			if ((c < 0x20) || (c > 0x7e)) return false;
		}
		return true;
	}

	private static String hex(byte[] buf, String sep) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			if (sb.length() > 0) sb.append(sep);
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
