/*
 * Adapts the generic HTTP parser to requests. It registers itself as the base parser's message
 * callback, feeds each parsed command line and set of headers into one HttpRequest kept for the
 * parser's lifetime, and forwards content and raw bytes to the listener given at construction. A
 * buffer is taken as a request when it starts with a GET, POST, PUT or DELETE method name.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class HttpRequestParser extends HttpParser implements HttpParser.IHttpMessageArrived {

    /**
     * Receiver of parsed output; onRequestArrived gets the shared request object together with the
     * content offset and buffer handed on by the base parser.
     */
    public static interface IHttpRequestArrived {
        public void onRequestArrived(HttpRequest request, int offset, ByteBuffer data);

        public void onRequestRawContent(ByteBuffer data);
    }

    private static LogInterface log = Logger.WARNINGS_LOG;

    private IHttpRequestArrived mRequestArrivedCallback;
    private HttpRequest mRequest;

    public HttpRequestParser(IHttpRequestArrived requestArrivedCallback) throws IOException {
        // Routes the base parser's callbacks to this object's overrides, which in turn fill
        // mRequest.
        super.setOnMessageArrived(this);
        mRequestArrivedCallback = requestArrivedCallback;
        // The same object is passed to every onRequestArrived call from this parser, so its fields
        // reflect the most recent command line and headers set.
        mRequest = new HttpRequest();
    }

    @Override
    public void onContent(int offset, ByteBuffer data) {
        mRequestArrivedCallback.onRequestArrived(mRequest, offset, data);
    }

    @Override
    public boolean onCommandLine(String commandLine) {
        return mRequest.setCommandLine(commandLine);
    }

    @Override
    public boolean onHeaders(Map<String, String> headers) {
        return mRequest.setHeaders(headers);
    }

    @Override
    public void onRawContent(ByteBuffer data) {
        mRequestArrivedCallback.onRequestRawContent(data);
    }

    @Override
    public boolean isCommandLineValid(ByteBuffer data) {
        boolean isValid = false;

        // With fewer than six bytes the result is false and nothing is consumed; otherwise six
        // bytes are read, moving the buffer position forward by six. Only each method's own
        // letters are compared, so 'GET / HTTP/1.1' passes on G, E and T and the next three bytes
        // are ignored.
        if (data.remaining() >= 6) {
            byte[] command = new byte[6];
            data.get(command);

            log.dfmt("isCommandValid: %d:%d:%d:%d", command[0], command[1], command[2], command[3]);

            if (    (command[0] == 'G' && command[1] == 'E' && command[2] == 'T') ||                                // GET
                    (command[0] == 'P' && command[1] == 'O' && command[2] == 'S' && command[3] == 'T') ||           // POST
                    (command[0] == 'P' && command[1] == 'U' && command[2] == 'T') ||                                // PUT
                    (command[0] == 'D' && command[1] == 'E' && command[2] == 'L' && command[3] == 'E' &&            // DELETE
                     command[4] == 'T' && command[5] == 'E'))
                isValid = true;
        }

        return isValid;
    }
}
