/*
 * Serializes rows into CSV bytes in memory, optionally gzip-compressed, with a caller-supplied
 * CsvRowSerializer writing each row. The stream chain runs from the byte buffer through optional
 * gzip and a UTF-8 writer to a CSVWriter. Closing the outermost layer flushes every layer into the
 * buffer before the bytes are read. The class also holds a per-thread HH:mm:ss formatter for time
 * fields.
 */
package com.meltelio.android.common.utils;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPOutputStream;

public class CsvUtils {


    public static interface CsvRowSerializer<T> {
        void writeInto(T rowData, CSVWriter writer);
    }

    public static <T> byte[] serializeRowsToCsv(Iterable<T> rowDataList, CsvRowSerializer<T> rowSerializer, boolean useGzip) throws IOException {
        // Tracks the outermost layer built so far, so the finally block can close the whole
        // partial chain if any step or any row throws.
        Closeable outermostStream = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            outermostStream = baos;
            OutputStream potentiallyUnderlyingOutputStream = baos;

            if (useGzip) {
                GZIPOutputStream gzos = new GZIPOutputStream(baos);
                outermostStream = gzos;
                potentiallyUnderlyingOutputStream = gzos;
            }

            OutputStreamWriter bufferingOutputStream = new OutputStreamWriter(potentiallyUnderlyingOutputStream, Charsets.UTF_8);
            outermostStream = bufferingOutputStream;
            // Fields are separated by commas and written without quote characters.
            CSVWriter csvWriter = new CSVWriter(bufferingOutputStream, CSVWriter.DEFAULT_SEPARATOR, CSVWriter.NO_QUOTE_CHARACTER);
            outermostStream = csvWriter;

            for (T rowData : rowDataList) {
                rowSerializer.writeInto(rowData, csvWriter);
            }

            // close the stream chain first so everything is flushed into the buffer
            Closeable streamToClose = outermostStream;
            // Cleared before closing so the finally block does not close the chain a second time,
            // even when close itself throws.
            outermostStream = null;
            streamToClose.close();
            // Reading after close works because closing a ByteArrayOutputStream keeps its
            // contents.
            return baos.toByteArray();
        }
        finally {
            if (outermostStream != null) {
                outermostStream.close();
            }
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance and reuses it.
     */
    public static final ThreadLocal<SimpleDateFormat> csvTimeFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss");
        }
    };
}
