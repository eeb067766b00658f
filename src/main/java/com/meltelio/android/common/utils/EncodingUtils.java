/*
 * Base64 encoding behind an interface, and the Android version uses NO_WRAP so the output has no
 * line breaks.
 */
package com.meltelio.android.common.utils;

import android.util.Base64;

public interface EncodingUtils {

	public static class AndroidEncodingUtils implements EncodingUtils {
		@Override
		public String encodeBase64(byte[] input) {
			return Base64.encodeToString(input, Base64.NO_WRAP);
		}
	}

	public String encodeBase64(byte[] input);
}
