package com.meltelio.android.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Byte stream helpers.
 */
public class IOUtils {
    /**
     * @return {@code input} compressed in gzip format
     */
    public static byte[] gzip(byte[] input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = new GZIPOutputStream(bytes);
        try {
            gzipStream.write(input);
        } finally {
            // Closing writes the gzip trailer, so the bytes are read only after this.
            gzipStream.close();
        }
        return bytes.toByteArray();
    }
}
