/*
 * Exposes the remaining bytes of an array-backed ByteBuffer, from position to limit, either
 * written to a stream or as an InputSupplier, without moving the buffer's position.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferUtils {

    public static void writeToOutputStream(ByteBuffer buffer, OutputStream outputStream)
            throws IOException {

        // arrayOffset plus position locates the first remaining byte in the backing array; e.g.
        // offset 0, position 10 and limit 50 write the 40 bytes starting at index 10.
        outputStream.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }

    public static InputSupplier<? extends InputStream> newInputStreamSupplier(ByteBuffer buffer) {

        return ByteStreams.newInputStreamSupplier(
                buffer.array(),
                buffer.arrayOffset() + buffer.position(),
                buffer.remaining());
    }
}
