package com.talvedor.eyecare.utils;

import android.content.Context;

public class StringUtils {

	/** dp to px at the screen's density: 50 dp at density 3 is 150 px. */
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Lowercase hex, two digits a byte; null for no bytes. */
	public static String bytesToHexString(byte[] src) {
		if (src == null || src.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
