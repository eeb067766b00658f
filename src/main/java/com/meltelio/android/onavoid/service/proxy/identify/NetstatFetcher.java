/*
 * Fills a NetstatTable with local-port-to-UID pairs from /proc/net/tcp and /proc/net/tcp6, the
 * table AppIdentifier refreshes from. Each file is read through a FileChannel into one reusable 64
 * KiB buffer, split into lines in a 1024-character buffer by readNextLine, and each line after the
 * header is checked and decoded by handleLine at fixed column positions. The buffers and
 * lastErrorLine are instance fields reused on every call without locking.
 */
package com.meltelio.android.onavoid.service.proxy.identify;

import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;

public class NetstatFetcher {
    private byte[] readBytes = new byte[65536];
    private ByteBuffer readBuffer = ByteBuffer.wrap(readBytes);
    private CharBuffer lineBuffer = CharBuffer.allocate(1024);

    private char[] portBuff = new char[4];
    private char[] uidBuff = new char[5];

    /**
     * Holds the most recent line that failed to parse, used as the log message when a fetch
     * throws.
     */
    private String lastErrorLine = "";

    public void getTcpLocalPortUIDs(NetstatTable output) {
        getTcpLocalPortUIDs("/proc/net/tcp", output);
        getTcpLocalPortUIDs("/proc/net/tcp6", output);
    }

    private void getTcpLocalPortUIDs(String netstatFilePath, NetstatTable output) {
        RandomAccessFile netstatFile = null;

        try {
            // Resets the shared buffer so the second file is read from the start and its own
            // length sets the parsed range.
            readBuffer.clear();

            // create a file channel
            netstatFile = new RandomAccessFile(netstatFilePath, "r");
            FileChannel fc = netstatFile.getChannel();

            // fill the read buffer
            while (fc.read(readBuffer) > 0)
                ;
            readBuffer.flip();

            parseNetstatFileLocalPorts(readBuffer, netstatFilePath, output);
        } catch (Exception e) {
            Logger.efmt(e, lastErrorLine);
        } finally {
            if (netstatFile != null) {
                try {
                    netstatFile.close();
                } catch (IOException e2) {
                    Logger.efmt(e2, "Exception while trying to close netstatFile");
                }
            }
        }
    }

    private void parseNetstatFileLocalPorts(ByteBuffer inputBuffer, String tcpNetstatType, NetstatTable results) {
        // The first line holds the column headers.
        if (!readNextLine(readBuffer)) {
            Logger.w("Couldn't read from inputFile..");
        } else {
            // A line with no characters before its newline makes readNextLine return false, which
            // ends the loop for the rest of the file.
            while (readNextLine(readBuffer))
                handleLine(tcpNetstatType, results);
        }
    }

    private boolean handleLine(String tcpNetstatType, NetstatTable results) {
        boolean parsed = false;
        // The line must be at least as long as the longest port positioning.

        if (lineBuffer.limit() < (tcpNetstatType == "/proc/net/tcp" ? 75 : 123)) {
            lastErrorLine = lineBuffer.toString();

            Logger.wfmt("Unparsed port: '%s'", lastErrorLine);
        } else {
            int localPortInt;
            Integer uidInt;

            if (tcpNetstatType == "/proc/net/tcp") {
                // Need to be as close as possible to the
                // ip_procfs[...]:...XXXX....
                lineBuffer.position(14);
            } else if (tcpNetstatType == "/proc/net/tcp6") {
                // Based on 'local_address':
                // 000000000000000000000100FD41A8C0:2B83
                lineBuffer.position(38);
            }

            // In IPv4 rows the address is eight hex digits after the six-character 'sl' field, so
            // ':' sits at index 14; in IPv6 rows 32 digits put it at 38. The port follows as four
            // hex characters, e.g. '0035' gives 53.
            if (lineBuffer.get() != ':') {
                lineBuffer.position(0);
                lastErrorLine = lineBuffer.toString();

                Logger.wfmt("Unparsed port: '%s'", lastErrorLine);
            } else {
                // It is a number - get the port.
                lineBuffer.get(portBuff);

                localPortInt = Integer.parseInt(String.valueOf(portBuff), 16);

                if (tcpNetstatType == "/proc/net/tcp") {
                    // Position of the UID column.
                    lineBuffer.position(75);
                } else if (tcpNetstatType == "/proc/net/tcp6") {
                    // Position of the UID column.
                    lineBuffer.position(123);
                }

                // The UID is the five characters after this space, trimmed, so '    0' gives 0. A
                // line that passes the length check but is too short for these reads, or holds
                // non-numeric text, makes get or parseInt throw, which ends parsing of the file in
                // the caller's catch.
                if (lineBuffer.get() != ' ') {
                    lineBuffer.position(0);
                    lastErrorLine = lineBuffer.toString();

                    Logger.wfmt("Unparsed UID: '%s'", lastErrorLine);
                } else {
                    // It is the UID. Get it.
                    lineBuffer.get(uidBuff);
                    uidInt = Integer.parseInt(String.valueOf(uidBuff).trim());
                    results.put(localPortInt, uidInt);

                    parsed = true;
                }
            }
        }

        return parsed;
    }

    private boolean readNextLine(ByteBuffer input) {
        boolean readLine = false;
        lineBuffer.clear();

        try {

            // An exhausted input returns false without reading.
            if (!input.hasRemaining()) {
                return readLine;
            }

            // Each byte is taken as one char. A line longer than 1024 characters fills lineBuffer
            // and is cut there, the rest being read as the next line.
            while ((input.hasRemaining()) && (lineBuffer.hasRemaining())) {
                char cur = (char) input.get();
                if (cur == '\n') {
                    break;
                }
                lineBuffer.put(cur);
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        // The flip sets limit to the line length and position to 0, which handleLine's length
        // check and positioning rely on.
        if (lineBuffer.position() > 0) {
            lineBuffer.flip();
            readLine = true;
        }

        return readLine;
    }
}
