/*
 * Appends raw IPv4 packets to a pcap capture file in the app's files directory, creating the file
 * and writing its global header on the first log call. Each record is a little-endian header of
 * seconds, microseconds, captured length and original length, then a 14-byte made-up Ethernet
 * header and the packet bytes, then a flush. The stream is one static field shared by all callers,
 * and log is synchronized on the class, so records from different threads never interleave.
 */
package com.meltelio.android.onavoid.service.vpn;

import com.meltelio.android.common.service.ServiceContext;
import com.meltelio.android.common.utils.ExceptionLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PacketLogger {
	private static DataOutputStream pcapFile = null;
	
	/**
	 * Placed before each in-order packet so the capture reads as Ethernet frames; its 14 bytes are
	 * added to both length fields.
	 */
	private static final byte[] VIRTUAL_ETHERNET_HEADER =
		new byte[] {0,0,0,0,0,0, // dest MAC
			        0,0,0,0,0,0, // source MAC
			        0x08,0           // IPv4
			 };
	
	/**
	 * Same length as the normal header, but the first destination MAC byte is 1, so out-of-order
	 * packets can be told apart in the capture.
	 */
	private static final byte[] VIRTUAL_ETHERNET_HEADER_BAD =
		new byte[] {1,0,0,0,0,0, // dest MAC
			        0,0,0,0,0,0, // source MAC
			        0x08,0           // IPv4
			 };
	
	private static final byte[] PCAP_FILE_HEADER =
		new byte[] {(byte)0xd4,(byte)0xc3,(byte)0xb2,(byte)0xa1, // magic = little endian
					0x02,0, 0x04,0,								  // version
					0,0,0,0,									  // GMT offset
					0,0,0,0,									  // accuracy
					(byte)0xFF,(byte)0xFF,0,0,					  // snap
					1,0,0,0										  // ethernet
	    };

	
	static synchronized public void log(byte[] packet, boolean inOrder) {
		initPcapFileIfNeeded();
		
		Date date = new Date();
		try {
			writeInt((int)(date.getTime()/1000) );
			// The millisecond remainder times 1000 gives the microsecond field; e.g. getTime() of
			// 5250 gives 5 seconds and 250000 microseconds.
			writeInt((int)(date.getTime() % 1000) * 1000 );
			// Captured and original length are both the full frame length because nothing is cut;
			// a 60-byte packet is recorded as 74.
			writeInt(packet.length + VIRTUAL_ETHERNET_HEADER.length);
			writeInt(packet.length + VIRTUAL_ETHERNET_HEADER.length);
			
			if (inOrder)
				pcapFile.write(VIRTUAL_ETHERNET_HEADER);
			else
				pcapFile.write(VIRTUAL_ETHERNET_HEADER_BAD);
			
			pcapFile.write(packet);
			pcapFile.flush();
		} catch (IOException e) {
			ExceptionLogger.logException(e);
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Writes the lowest byte first to match the little-endian magic in the file header, whereas
	 * DataOutputStream.writeInt writes big-endian.
	 */
	private static void writeInt(int n) {
		try {
			pcapFile.write( (byte)((n>>0) & 0xFF) );
			pcapFile.write( (byte)((n>>8) & 0xFF) );
			pcapFile.write( (byte)((n>>16) & 0xFF) );
			pcapFile.write( (byte)((n>>24) & 0xFF) );
		} catch (IOException e) {
			ExceptionLogger.logException(e);
			throw new RuntimeException(e.getMessage());
		}
	}
	
	private static synchronized void initPcapFileIfNeeded() {
		if (pcapFile == null)
			initPcapFile();
	}
	
	private static void initPcapFile() {
		try {
			// FileOutputStream without append truncates any existing file, so each new stream
			// starts with exactly one header.
			pcapFile = new DataOutputStream(new FileOutputStream(new File(ServiceContext.get().getFilesDir(), "meltelio.cap")));
			pcapFile.write(PCAP_FILE_HEADER);
		} catch (IOException e) {
			ExceptionLogger.logException(e);
			throw new RuntimeException(e.getMessage());
		}
	}
}
