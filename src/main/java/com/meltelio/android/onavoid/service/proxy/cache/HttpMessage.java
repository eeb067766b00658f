package com.meltelio.android.onavoid.service.proxy.cache;

import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpMessage {
	protected String mCommandLine = null;
	protected Map<String,String> mHeaders = new LinkedHashMap<String, String>();
	
	public boolean setCommandLine(String commandLine) {
		mCommandLine = commandLine;
		return true;
	}
	
	public String getCommandLine() {
		return mCommandLine;
	}
	
	public boolean setHeaders(Map<String,String> headers) {
		mHeaders = headers;
		return true;
	}
	
	public Map<String,String> getHeaders() {
		return mHeaders;
	}
	
	/**
	 * Matches the key exactly, so case matters here, unlike getHeaderIgnoringCase.
	 */
	public boolean hasHeader(String fieldName) {
		return mHeaders.containsKey(fieldName);
	}
	
	/**
	 * A null value throws NullPointerException; a missing header gives false, because the value is
	 * compared against null.
	 */
	public boolean hasHeaderWithValue(String fieldName, String value) {
		return Preconditions.checkNotNull(value).equals(mHeaders.get(fieldName));
	}
	
	/**
	 * Scans every entry and returns the first one whose name matches in map iteration order, or
	 * null if none matches.
	 */
	public static String getHeaderIgnoringCase(Map<String,String> headers, String fieldName) {
		for (Map.Entry<String,String> header : headers.entrySet()) {
			if (header.getKey().equalsIgnoreCase(fieldName)) {
				return header.getValue();
			}
		}
		return null;
	}
	
	/**
	 * A null or non-numeric string gives 0. For example "12" gives 12 and "abc" gives 0, while
	 * "-5" parses to -5 because parseLong accepts a sign.
	 */
	public static long parseContentLength(String contentLengthString) {
		long contentLength = 0;
		
		if (contentLengthString != null) {
			try {
				contentLength =  Long.parseLong(contentLengthString);
			} catch (NumberFormatException e) {
			}
		}
		
		return contentLength;
	}
}
