/*
 * Fills a NetstatTable with local-port-to-UID pairs by reading /proc/net/tcp and /proc/net/tcp6 at
 * fixed byte offsets instead of splitting columns. Each file is copied into memory, its header row
 * skipped by a fixed length, and every row decoded by reading four hex port characters and five
 * UID characters at set distances, then skipping to the next newline. The lineTrails array marks,
 * per port, whether a row for it was already seen, and the counters tally files, rows and repeat
 * ports across calls; all of this is per-instance state with no locking.
 */
package com.meltelio.android.onavoid.service.proxy.identify;

import com.meltelio.android.common.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MagicNetstatFetcher {
    /**
     * Place values for the five UID characters and the four hexadecimal port characters, most
     * significant first.
     */
    private static final int[] UID_RADIXI = {10000, 1000, 100, 10, 1};
    private static final int[] SOURCE_PORT_RADIXI = {0x1000, 0x100, 0x10, 0x1};

    byte[] fileBuffer = new byte[32768];
    byte[] sourcePortBuffer = new byte[4];
    byte[] uidBuffer = new byte[5];
    int ntcp4Files = 0, ntcp6Files = 0, ntcp4Lines = 0, ntcp6Lines = 0, nHits = 0;
    /**
     * One slot per possible port number, 0 to 65535.
     */
    private byte[] lineTrails = new byte[65536];

    {
        // -1 marks a port whose line trail length is not known yet.
        Arrays.fill(lineTrails, (byte) -1);
    }

    public void getTcpLocalPortUIDs(NetstatTable output) {
        Logger.w("Calling getTcpLocalPortUIDs(4)");
        getTcpLocalPortUIDs("/proc/net/tcp", output);
        ntcp4Files++;

        Logger.w("Calling getTcpLocalPortUIDs(6)");
        getTcpLocalPortUIDs("/proc/net/tcp6", output);
        ntcp6Files++;
    }

    private void getTcpLocalPortUIDs(String tcpFileName, NetstatTable output) {
        InputStream inputStream;

        try {
            boolean isTcp4 = tcpFileName.equals("/proc/net/tcp");

            Logger.w("Parsing " + tcpFileName);

            FileInputStream fileStream = new FileInputStream(tcpFileName);
            try {
                // Copying into a ByteArrayInputStream makes available() report exactly the unread
                // byte count, which the row loop below relies on to stop.
                inputStream = readIntoMemory(fileStream);
            } finally {
                fileStream.close();
            }

            // Skip first row - it contains headers.
            inputStream.skip(isTcp4 ? 150 : 145);

            // Each pass consumes one row; an IOException ends the file but leaves the pairs
            // already put in the table.
            while (inputStream.available() > 0) {
                if (isTcp4) {
                    ++ntcp4Lines;
                    readTcpLine(inputStream, output);
                } else {
                    ++ntcp6Lines;
                    readTcp6Line(inputStream, output);
                }
            }
        } catch (IOException e) {
            Logger.e(e);
            return;
        }
    }

    /*
     * sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
       0: 00000000:2714 00000000:0000 01 00000000:00000000 00:00000000 00000000     0        0 1557 1 0000000000000000 100 0 0 10 0
     */
    private void readTcpLine(InputStream fis, NetstatTable output) throws IOException {
        // Relative to the row start, the port is read from bytes 15 to 18 and the UID from bytes
        // 76 to 80, matching the fixed widths of the 'sl' field and the eight-digit addresses.
        fis.skip(15);

        fis.read(sourcePortBuffer, 0, 4);
        int sourcePort = convertSourcePortBuffer(sourcePortBuffer);

        fis.skip(57);

        fis.read(uidBuffer, 0, 5);

        int uid = convertUidBuffer(uidBuffer);

        output.put(sourcePort, uid);

        readOrSkipRemainingLine(fis, sourcePort);
    }

    /*
    sl  local_address                         remote_address                        st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
     0: 00000000000000000000000000000000:D39A 00000000000000000000000000000000:0050 01 00000000:00000000 00:00000000 00000000 10026        0 44249632 1 00000000f21ae69c 3000 11 7 50 -1
     */
    private void readTcp6Line(InputStream fis, NetstatTable output) throws IOException {
        // Relative to the row start, the port is read from bytes 39 to 42 and the UID from bytes
        // 124 to 128, the 32-digit addresses shifting both columns.
        fis.skip(39);

        fis.read(sourcePortBuffer, 0, 4);
        int sourcePort = convertSourcePortBuffer(sourcePortBuffer);

        fis.skip(81);

        fis.read(uidBuffer, 0, 5);

        int uid = convertUidBuffer(uidBuffer);

        output.put(sourcePort, uid);

        readOrSkipRemainingLine(fis, sourcePort);
    }

    private void readOrSkipRemainingLine(InputStream fis, int sourcePort) throws IOException {
        // The first line seen for a port is scanned to '\n' and its trailing length is cached.
        // Later lines for that port are scanned to '\n' as well, since their length can differ.
        if (lineTrails[sourcePort] == -1) {
            fis.skip(10);

            int remaining_line_length = readRemainingLine(fis);
            lineTrails[sourcePort] = (byte) (10 + remaining_line_length);
        } else {
            ++nHits;
            readRemainingLine(fis);
        }
    }

    private int readRemainingLine(InputStream fis) throws IOException {
        // Starts at 1 so the count includes the terminating newline: for 'abc\n' it reads a, b, c
        // and the newline and returns 4. At end of input without a newline the count is one more
        // than the bytes read.
        int chars_read = 1;

        int c;
        while ((c = fis.read()) != '\n' && c != -1)
            ++chars_read;

        return chars_read;
    }

    private InputStream readIntoMemory(FileInputStream fis) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (true) {
            // Reads in 32 KiB chunks until read reports end of file (-1) or no bytes.
            int readBytes = fis.read(fileBuffer);

            if (readBytes <= 0)
                break;

            baos.write(fileBuffer, 0, readBytes);
        }

        return new ByteArrayInputStream(baos.toByteArray());
    }

    private int convertSourcePortBuffer(byte[] sourcePortBytes) {
        int sourcePort = 0;

        for (int i = 0; i < 4; ++i) {
            // Only digits and uppercase A to F add to the value, each weighted by its place; for
            // '2714' that is 2*4096 + 7*256 + 1*16 + 4 = 10004. Any other character counts as 0
            // but keeps its place.
            if (sourcePortBytes[i] >= '0' && sourcePortBytes[i] <= '9')
                sourcePort += (sourcePortBytes[i] - '0')*SOURCE_PORT_RADIXI[i];
            else if (sourcePortBytes[i] >= 'A' && sourcePortBytes[i] <= 'F')
                sourcePort += (sourcePortBytes[i] - 'A' + 10)*SOURCE_PORT_RADIXI[i];
        }
        return sourcePort;
    }

    private int convertUidBuffer(byte[] uidBytes) {
        int uid = 0;
        for (int i = 0; i < 5; ++i) {
            // Non-digit characters such as padding spaces add nothing, so right-aligned ' 1000'
            // gives 1000 and '10026' gives 10026.
            if (uidBytes[i] >= '0' && uidBytes[i] <= '9')
                uid += (uidBytes[i] - '0')*UID_RADIXI[i];
        }
        return uid;
    }
}
