/*
 * Wraps a kpenchar handwriting recognizer as a lazily created singleton. The private constructor
 * loads a database file from external storage and keeps the init result. recognize passes input to
 * the engine only when that result was zero. release uninitializes the engine and clears the
 * singleton, so the next getInterface call builds a fresh one. ALC_GBK is the OR of the first
 * three flags, and ALC_GB18030 is the OR of the first four.
 */
package com.sohu.handerwriting.engine;

import android.os.Environment;
import android.util.Log;

import com.kpen.kpenchar;

public class HWIMEInterface {

	private static final String TAG = HWIMEInterface.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static HWIMEInterface sInterface;
	private kpenchar mKPenChar;
	private byte[] dbpath;
	/**
	 * Scratch buffer of 64 chars passed to the engine on every recognize call; this class never
	 * reads it.
	 */
	private char candidates[];
	private int res;
	private int hwVersion;
	private int range;

	public static final int ALC_SC_COMMON = 0x00000001;
	public static final int ALC_SC_RARE = 0x00000002;
	public static final int ALC_SC_GBK34 = 0x00000004;
	public static final int ALC_SC_GB18030EX = 0x00000008;
	public static final int ALC_GBK = 0x00000007;
	public static final int ALC_HONGKONG = 0x00000010;
	public static final int ALC_TC_TO_SC = 0x00000020;
	public static final int ALC_GB18030 = 0x0000000F;
	public static final int ALC_LCALPHA = (0x00000400);
	// lowercase alpha
	public static final int ALC_UCALPHA = (0x00000200);
	// uppercase alpha
	public static final int ALC_NUMERIC = (0x00000100);
	// number
	public static final int ALC_SC_RADICAL = (0x00000080);
	// radical
	public static final int ALC_PUNC_COMMON = (0x00000800);
	// common punctuation
	public static final int ALC_PUNC_RARE = (0x00001000);
	// rare punctuation
	public static final int ALC_SYM_COMMON = (0x00002000);
	// common symbol
	public static final int ALC_SYM_RARE = (0x00004000);
	// rare symbol
	public static final int ALC_GESTURE = (0x00008000);
	// gesture
	public static final int ALC_CS_CURSIVE = (0x00010000);


	private HWIMEInterface() {
		mKPenChar = new kpenchar();
		dbpath = new byte[256];
		candidates = new char[64];
		// recognizer database path as a NUL-terminated byte string
		String strFile = Environment.getExternalStorageDirectory().getPath()
				+ "/kpentest/kpenirs.irs";
		// Each char is narrowed to one byte, then a 0 is written at index length to end the
		// string.
		for (int n = 0; n < strFile.length(); n++) {
			dbpath[n] = (byte) strFile.charAt(n);
		}
		dbpath[strFile.length()] = 0;
		// Zero counts as success; any other value makes recognize return 0.
		res = mKPenChar.KPenInit(dbpath);
		range = 255;
		hwVersion = kpenchar.a() + 1001;
	}


	public static HWIMEInterface getInterface() {
		if (sInterface == null) {
			sInterface = new HWIMEInterface();
		}
		return sInterface;
	}

	public int getHwVersion() {
		return hwVersion;
	}

	public int getRange() {
		return range;
	}

	public kpenchar getmHWInterface() {
		return mKPenChar;
	}

	public int recognize(short[] input, int length, char[] output) {
		if (res != 0) {
			return 0;
		}
		// Passes 16 and the current range through with the caller's buffers and returns the
		// engine's result.
		return mKPenChar.KPenRecognize(input, length, output, candidates,
				16, range);
	}

	public void release() {
		// Once sInterface is null, later calls skip KPenUnInit.
		if (sInterface != null) {
			mKPenChar.KPenUnInit();
			sInterface = null;
		}

	}

	private static void LOGD(String msg) {
		// With DEBUG false this never logs.
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
