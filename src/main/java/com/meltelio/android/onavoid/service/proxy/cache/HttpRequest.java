/*
 * Parses an HTTP request line into method, URL and version, and records Content-Length and Host
 * when headers are set.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequest extends HttpMessage {
	public enum HttpRequestType {
		GET,
		POST,
		PUT,
		DELETE
	};

	private HttpRequestType mRequestType;
	private String mRequestUrl;
	private int mHttpMajorVersion;
	private int mHttpMinorVersion;
	private long mContentLength = 0;
	private String mHost = null;
	
	/**
	 * The lazy URL group stops at the last whitespace before "HTTP/". Methods other than the four
	 * listed fail to match.
	 */
	private static final Pattern HTTP_COMMAND_PATTERN = Pattern.compile("(GET|POST|PUT|DELETE)\\s(.+?)\\s+HTTP/(\\d+)\\.(\\d+)");
	
	/**
	 * Stores the line even when it fails to match, but fields are set only on a full match. For
	 * example "GET /index.html HTTP/1.1" gives GET, "/index.html", 1 and 1.
	 */
	public boolean setCommandLine(String commandLine) {
		super.setCommandLine(commandLine);
		boolean valid = false;
		Matcher m = HTTP_COMMAND_PATTERN.matcher(commandLine);
		
		if (m.matches()) {
			mRequestType = HttpRequestType.valueOf(m.group(1));
			mRequestUrl = m.group(2);
			mHttpMajorVersion = Integer.parseInt(m.group(3));
			mHttpMinorVersion = Integer.parseInt(m.group(4));
			valid = true;
		}
		
		return valid;
	}
	
	public boolean setHeaders(Map<String,String> headers) {
		super.setHeaders(headers);
		// Content-Length is found case-insensitively, while Host is found only under that exact
		// key.
		mContentLength = parseContentLength(getHeaderIgnoringCase(headers, "Content-Length"));
		
		if (headers.containsKey("Host")) {
			mHost = headers.get("Host");
		}
		return true;
	}
	
	/**
	 * Calls toString on mRequestType, so a matched command line must have set it first.
	 */
	public String toString() {
		return String.format("<HttpRequest: Type: %s; Version: %d.%d; Host: %s; URL: %s; Content-length: %d>", 
				mRequestType.toString(),
				mHttpMajorVersion,
				mHttpMinorVersion,
				(mHost == null ? "<Null>" :mHost),
				(mRequestUrl == null ? "<Null>" : mRequestUrl),
				mContentLength);				
	}
	
	public int getHttpMajorVersion() {
		return mHttpMajorVersion;
	}
	
	public int getHttpMinorVersion() {
		return mHttpMinorVersion;
	}
	
	public String getHost() {
		return mHost;
	}
	
	public String getRequestUrl() {
		return mRequestUrl;
	}
	
	public long getContentLength() {
		return mContentLength;
	}
	
	public HttpRequestType getRequestType() {
		return mRequestType;
	}

	/**
	 * Returns the value of the request's X-Meltelio-App-ID header.
	 * @return The app ID, or null if none is found.
	 */
	public String getAppName() {
		// This lookup is an exact, case-sensitive key match.
		return mHeaders.get("X-Meltelio-App-ID");
	}
}
