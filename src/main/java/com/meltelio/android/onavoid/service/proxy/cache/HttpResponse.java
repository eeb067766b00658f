/*
 * Holds a parsed HTTP status line and the response headers. setCommandLine stores the raw line in
 * the base class and then splits it with a regular expression into version, status code and
 * reason; setHeaders stores the headers and derives the content length from them. The getters
 * return what the last successful parse left, or the defaults 0 and null before any.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpResponse extends HttpMessage {
    /**
     * For 'HTTP/1.1 404 Not Found' the groups are 1, 1, 404 and 'Not Found'; a status line with
     * nothing after the code does not match, since the last group needs at least one character.
     */
    private static final Pattern HTTP_COMMAND_PATTERN = Pattern.compile("HTTP/(\\d+)\\.(\\d+)\\s+(\\d+)\\s+(.+)");

    private int mHttpMajorVersion;
    private int mHttpMinorVersion;
    private int mHttpStatusCode;
    private String mHttpReason;
    private long mContentLength;

    @Override
    public boolean setCommandLine(String commandLine) {
        super.setCommandLine(commandLine);

        boolean isValid = true;
        Matcher m = HTTP_COMMAND_PATTERN.matcher(commandLine);
        // On no match the fields keep their earlier values and false is returned, although the raw
        // line was already handed to the base class. Digits too long for an int make parseInt
        // throw NumberFormatException.
        if (m.matches()) {
            mHttpMajorVersion = Integer.parseInt(m.group(1));
            mHttpMinorVersion = Integer.parseInt(m.group(2));
            mHttpStatusCode = Integer.parseInt(m.group(3));
            mHttpReason = m.group(4);
        } else
            isValid = false;

        return isValid;
    }

    @Override
    public boolean setHeaders(Map<String, String> headers) {
        super.setHeaders(headers);
        // The header name is looked up in any case, and the base class decides the value when the
        // header is absent.
        mContentLength = parseContentLength(getHeaderIgnoringCase(headers, "Content-Length"));

        // Reports success whatever the headers contain.
        return true;
    }

    @Override
    public String toString() {
        return String.format("<HttpResponse: Version: %d.%d; Status code: %d; Reason: %s; Content-length: %d>",
                             mHttpMajorVersion, mHttpMinorVersion, mHttpStatusCode, mHttpReason, mContentLength);
    }

    public int getHttpMajorVersion() {
        return mHttpMajorVersion;
    }

    public int getHttpMinorVersion() {
        return mHttpMinorVersion;
    }

    public int getStatusCode() {
        return mHttpStatusCode;
    }

    public String getReason() {
        return mHttpReason;
    }
    
    public long getContentLength() {
        return mContentLength;
    }
}
