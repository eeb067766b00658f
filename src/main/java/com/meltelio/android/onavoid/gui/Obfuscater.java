/*
 * Turns text into a compact string. The text's Latin-1 bytes are gzipped, then run through an
 * additive chain that starts with one random byte. The result is Base64-encoded without line
 * breaks and prefixed with VERSION. Any failure is logged, and an empty string is returned instead
 * of an exception.
 */
package com.meltelio.android.onavoid.gui;

import android.util.Base64;

import com.meltelio.android.common.utils.IOUtils;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.util.Random;

public class Obfuscater {
    public static final String VERSION = "BX";

    public static String obfuscate(String text) {
        try {
            return VERSION + Base64.encodeToString(bullshitEncryption(compress(text.getBytes(
                    "latin1"))), Base64.NO_WRAP);
        } catch (Exception ex) {
            Logger.e(ex);
            return "";
        }
    }

    public static byte[] compress(byte[] input) throws IOException {
        return IOUtils.gzip(input);
    }

    public static byte[] bullshitEncryption(byte[] input) {
        // The output is one byte longer than the input. result[0] stays random, and each later
        // byte is the input byte plus the previous output byte, wrapping within byte range. For
        // example, a random 10 with input 5, 3 gives 10, 15, 18.
        byte[] result = new byte[input.length + 1];
        new Random().nextBytes(result);
        for (int i = 0; i < input.length; i++) {
            result[i + 1] = (byte) (input[i] + result[i]);
        }
        return result;
    }

    public static byte[] bullshitDecryption(byte[] input) {
        // Undoes the chain by subtracting each byte from the one after it, so 10, 15, 18 gives
        // back 5, 3. The input must include the leading random byte.
        byte[] result = new byte[input.length - 1];
        for (int i = 1; i < input.length; i++) {
            result[i - 1] = (byte) (input[i] - input[i - 1]);
        }
        return result;
    }
}
