/*
 * Process-wide error counts keyed by error type and errno, kept in a Java array and in a second
 * array that a native method fills. Callers bump counts with incrementCounter and may attach the
 * latest stack trace per type with addSample. collectCounters turns every non-zero slot into an
 * Error, including the sample for its type, then resets the Java counts. Counting and collecting
 * are synchronized on the class.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.util.Log;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class ErrorStorage {

	/**
	 * 16384 slots equal 64 types times 256 errno values, which matches the 6-bit and 8-bit fields
	 * of the index.
	 */
	private static int [] counters	= new int[16384];
	private static int [] nativeCounters = new int[16384];
	/**
	 * Holds one sample per error type; a newer sample replaces the older one.
	 */
	private static final String [] sampleErrors = new String[ErrorType.values().length];

	public static class Error {
		public final ErrorType type;
		public final int errno;
		public final int count;
		public final String sample;

		public Error( ErrorType type, int errno, int count, String sample ) {
			this.type = type;
			this.errno = errno;
			this.count = count;
			this.sample = sample;
		}
	}

	public static void addSample(ErrorType type, Exception e) {
		// Stores the full stack trace text, which collectCounters attaches to every entry of that
		// type.
		String sample = Log.getStackTraceString(e);
		sampleErrors[type.ordinal()] = sample;
	}

	public static synchronized int incrementCounter(ErrorType type, int errno) {
		// index packs the error type (6 bits) above the errno (8 bits)
		int ntype = type.ordinal() & 0x3f;
		// For example, TUN_SOCKET_FAILED (ordinal 3) with errno 13 gives 3 << 8 | 13 = 781. An
		// errno above 255 keeps only its low 8 bits, so it shares a slot with that smaller value.
		int index = (ntype << 8) | (errno & 255);
		int rv = counters[index];

		counters[index] += 1;
		// Returns the count as it was before this increment, so the first occurrence returns 0.
		return rv;
	}

	public static int	incrementCounter(ErrorType type) {
		return incrementCounter(type, 0);
	}

	public enum ErrorType {

 		EMPTY_ID,
 		TUN_PASS_UDP_TO_CONTROL,
 		TUN_UNKNOWN_PACKET,
 		TUN_SOCKET_FAILED,
 		TUN_CONNECT_FAILED,
 		TUN_UNKNOWN_TCP_PACKET,
 		TUN_WRITE_FAILED,
 		TUN_WRITE_UNCOMPLETE,
 		TUN_SELECT_FAILED,
 		TUN_READ_FAILED,

 		UDP_SOCKET_FAILED,
 		UDP_BIND_FAILED,
 		UDP_CACHE_ENTRY_ALLOC_FAILED,
 		UDP_PROTECT_FAILED,
 		UDP_REMOTE_RECV_FAILED,
 		UDP_REMOTE_BUILD_UDP_FAILED,
		UDP_CTRL_RECV_FAILED,
 		UDP_CTRL_RECV_UNKNOWN,
 		UDP_INVALID_SOCK_DETECTED,
 		UDP_INVALID_LENGTH_PACKET,
		UDP_SENDTO_FAILED,
 		UDP_WRITE_TO_TUN_FAILED,
 		UDP_WRITE_TO_TUN_UNCOMPLETE,
 		UDP_SELECT_FAILED,

 		TCP_SERVER_CRITICAL_EXCEPTION,
 		TCP_SERVER_BIND_FAILED,
 		TCP_SERVER_ACCEPT_UNEXPECTED_CLOSE,
 		TCP_SERVER_ACCEPT_FAILED,
 		TCP_SERVER_SESSION_START_FAILED,
 		TCP_SERVER_SOCKET_CLOSE_FAILED,
 		TCP_SERVER_REOPEN,
 		TCP_SERVER_TOO_MANY_EXCEPTIONS,
 		TCP_SESSION_SOCKET_CLOSE_FAILED,
 		TCP_SESSION_TERMINATE_FAILED,
 		TCP_SESSION_PROTECT_FAILED,
 		TCP_SESSION_REMOTE_CONNECT_FAILED,
	    TCP_SESSION_REMOTE_CONNECT_EXCEPTION,
	    TCP_SESSION_IDLE_TIMEOUT,
 		TCP_SESSION_PUMP_EXCEPTION,
	    TCP_SESSION_TOO_MANY_EMPTY_WRITES,
	    TCP_SESSION_HANDLE_SOCKET_EXCEPTION,
	    TCP_SESSION_HANDLE_EXCEPTION,
	    TCP_SESSION_BULK_PUMP_EXCEPTION,
	    TCP_SESSION_BULK_PUMP_SOCKET_EXCEPTION,
	    TCP_CACHE_SESSION_PUMP_EXCEPTION,
	    TCP_CACHE_SESSION_HANDLE_EXCEPTION,
	    TCP_CACHE_SESSION_HANDLE_SOCKET_EXCEPTION,
	    TCP_CACHE_SESSION_DST_SOCKET_NULL,
	    TCP_CACHE_SESSION_BULK_PUMP_EXCEPTION,
	    TCP_SESSION_REMOTE_CONNECT_IO_EXCEPTION,

		WATCHDOG_THREAD_CHECK_FAILED,
 		WATCHDOG_THREAD_JOIN_FAILED,
		WATCHDOG_MAX_ERRORS_EXCEEDED,
	    WATCHDOG_CRITICAL_EXCEPTION,
	    WATCHDOG_START_FAILED,
	    WATCHDOG_CLOSE_FAILED,

	    APP_IDENTIFIER_UNKNOWN_PORT,

	    HTTP_HANDLER_OUTPUT_OVERFLOW,
	    HTTP_HANDLER_ALREADY_PROXIED,
	    INVALID_PACKET,

 		// PUT NEW ERROR TYPES HERE, BEFORE MAX_ERROR_TYPE
 		MAX_ERROR_TYPE;

 		private static final ErrorType [] ERROR_TYPE_VALUES = ErrorType.values();
 		public static ErrorType [] allErrorTypes() {
 			return ERROR_TYPE_VALUES;
 		}

	}

	/**
	 * Get counters for each type of errors.
	 * After calling this call, the counters are cleared.
	 * @return list of {@link Error}
	 */
	public static synchronized List<Error> collectCounters() {
		List<Error> result = new ArrayList<Error>();
		// Refreshes the native array before it is read, so the result reflects the native counts
		// at the time of collection.
		updateNativeCounters(nativeCounters);
		addCounters(result, nativeCounters);
		addCounters(result, counters);
		// Resets only the Java-side array; the native array is refilled by the next
		// updateNativeCounters call.
		clearCounters();
		return result;
	}

	private static void addCounters( List<Error> result, int counts[] ) {
		for ( int i = 0; i < counts.length; ++i ) {
			if ( counts[i] != 0 ) {
				// Reverses the packing: index 781 gives type 781 >> 8 = 3 and errno 781 & 255 =
				// 13.
				ErrorType type = ErrorType.allErrorTypes()[i>>8];
				int errno = i&255;
				// A type that has no sample yields an empty string instead of null.
				String sampleError = Strings.nullToEmpty(sampleErrors[type.ordinal()]);
				Error err = new Error( type, errno, counts[i], sampleError );
				result.add( err );
			}
		}
	}

	private static void clearCounters() {
		for ( int i = 0; i < counters.length; ++i )
			counters[i] = 0;
	}

	private static native void updateNativeCounters( int [] counters );
}
