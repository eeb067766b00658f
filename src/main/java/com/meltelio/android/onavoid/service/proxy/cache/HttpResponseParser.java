/*
 * Response-side counterpart of the request parser: it registers itself as the base parser's
 * message callback, fills one HttpResponse kept for the parser's lifetime from the status line and
 * headers, and passes content and raw bytes to the supplied listener. A buffer is taken as a
 * response when its first four bytes are 'HTTP'.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class HttpResponseParser extends HttpParser implements HttpParser.IHttpMessageArrived {

    public static interface IHttpResponseArrived {
        public void onResponseArrived(HttpResponse response, int offset, ByteBuffer data);

        public void onResponseRawContent(ByteBuffer data);
    }

    private IHttpResponseArrived mResponseArrivedCallback;
    private HttpResponse mResponse;

    public HttpResponseParser(IHttpResponseArrived responseArrivedCallback) throws IOException {
        super.setOnMessageArrived(this);
        mResponseArrivedCallback = responseArrivedCallback;
        // The same object is handed to every onResponseArrived call, so its fields reflect the
        // most recent status line and headers parsed.
        mResponse = new HttpResponse();
    }

    @Override
    public void onContent(int offset, ByteBuffer data) {
        mResponseArrivedCallback.onResponseArrived(mResponse, offset, data);
    }

    @Override
    public boolean onCommandLine(String commandLine) {
        return mResponse.setCommandLine(commandLine);
    }

    @Override
    public boolean onHeaders(Map<String, String> headers) {
        return mResponse.setHeaders(headers);
    }

    @Override
    public void onRawContent(ByteBuffer data) {
        mResponseArrivedCallback.onResponseRawContent(data);
    }

    @Override
    public boolean isCommandLineValid(ByteBuffer data) {
        boolean isValid = false;

        // With fewer than four bytes nothing is read and the result is false; otherwise the read
        // advances the buffer position by four, so 'HTTP/1.1 200 OK' is accepted after 'HTTP' has
        // been consumed.
        if (data.remaining() >= 4) {
            byte[] command = new byte[4];
            data.get(command);

            if (    (command[0] == 'H' && command[1] == 'T' && command[2] == 'T' && command[3] == 'P'))
                isValid = true;
        }

        return isValid;
    }
}
