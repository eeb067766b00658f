package com.meltelio.android.onavoid.service.proxy;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.RandomTokenGenerator;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCacheProxyServer;
import com.meltelio.android.onavoid.service.proxy.cache.HttpRequest;
import com.meltelio.android.onavoid.service.vpn.ErrorStorage;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Locale;

/**
 * The handler of one redirected TCP session. A connection to the HTTP port whose first request
 * the HTTP cache understands goes to the local HTTP cache proxy, with the session, app and user
 * headers of ProxyConsts added after its request line; the cache proxy relays it on to the
 * compression proxy. Any other connection goes to its original target, its bytes untouched.
 */
public class HttpProxySessionHandler implements TcpProxySessionListener {

    private static final LogInterface log = Logger.WARNINGS_LOG;

    private static final int HTTP_PORT = 80;

    /**
     * Shared by all sessions; one token names one TCP session.
     */
    private static final RandomTokenGenerator sessionTokenGenerator = new RandomTokenGenerator();

    private static final CharMatcher LINE_BREAKS = CharMatcher.anyOf("\r\n");

    private final SystemRepository systemRepository;
    private final String publicId;
    private final String appName;
    private final String debugPrefix;
    private final String sessionId;

    private HttpProxySessionHandler(SystemRepository systemRepository, String publicId, String appName, String debugPrefix) {
        this.systemRepository = systemRepository;
        this.publicId = publicId;
        this.appName = appName;
        this.debugPrefix = debugPrefix;
        this.sessionId = sessionTokenGenerator.nextTokenWithBits(64);
    }

    /**
     * @return a new handler for one session
     */
    public static HttpProxySessionHandler getInstance(SystemRepository systemRepository, String publicId, String appName, String debugPrefix) {
        return new HttpProxySessionHandler(systemRepository, publicId, appName, debugPrefix);
    }

    @Override
    public boolean shouldCallBulkHooks() {
        // Only the first request is marked, in onNewConnection.
        return false;
    }

    /**
     * Reads the app's first bytes only for the HTTP port, where the client speaks first, and only
     * while compression is on (the cache proxy has an upstream proxy to relay to only then). The
     * bytes read stay in the buffer, written from its start, for the caller to send on.
     */
    @Override
    public InetSocketAddress onNewConnection(String appName, InetSocketAddress destination, SocketChannel channel, ByteBuffer event) {
        if (destination.getPort() != HTTP_PORT || !systemRepository.isCompressionEnabled()) {
            return destination;
        }

        try {
            int requestLineEnd = readRequestLine(channel, event);
            if (requestLineEnd < 0) {
                logDebug("'%s': no HTTP request line, passing to %s", this.appName, destination);
                return destination;
            }

            String requestLine = new String(event.array(), event.arrayOffset(), requestLineEnd, ProxyConsts.SAFE_CHARSET);
            if (!new HttpRequest().setCommandLine(requestLine)) {
                logDebug("'%s': not a request the cache handles (%s), passing to %s", this.appName, requestLine, destination);
                return destination;
            }

            String received = new String(event.array(), event.arrayOffset(), event.position(), ProxyConsts.SAFE_CHARSET);
            if (received.toLowerCase(Locale.US).contains("\r\n" + ProxyConsts.MELTELIO_USER_ID_HEADER.toLowerCase(Locale.US) + ":")) {
                log.wfmt(debugPrefix + "'%s': request already carries the proxy headers, passing to %s", this.appName, destination);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.HTTP_HANDLER_ALREADY_PROXIED);
                return destination;
            }

            byte[] headers = buildHeaders(appName).getBytes(ProxyConsts.SAFE_CHARSET);
            if (headers.length > event.remaining()) {
                log.wfmt(debugPrefix + "'%s': no room for the proxy headers (%d bytes, %d free), passing to %s",
                        this.appName, headers.length, event.remaining(), destination);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.HTTP_HANDLER_OUTPUT_OVERFLOW);
                return destination;
            }

            insertAfterRequestLine(event, requestLineEnd + 2, headers);
            InetSocketAddress cacheProxy = new InetSocketAddress(
                    InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1}), HttpCacheProxyServer.LISTEN_PORT);
            logDebug("'%s': HTTP to %s goes through the cache proxy (%s)", this.appName, destination, requestLine);
            return cacheProxy;
        } catch (IOException e) {
            log.wfmt(debugPrefix + "'%s': failed reading the first request (%s), passing to %s", this.appName, e.getMessage(), destination);
            return destination;
        }
    }

    @Override
    public ByteBuffer onOutgoingBulk(ByteBuffer chunk) {
        return chunk;
    }

    @Override
    public ByteBuffer onIncomingBulk(ByteBuffer chunk) {
        return chunk;
    }

    /**
     * Reads from the (blocking) channel until the buffer holds a whole first line, the app closes,
     * or the buffer is full.
     *
     * @return the index of the CR that ends the first line, or -1 if there is none
     */
    private int readRequestLine(SocketChannel channel, ByteBuffer buffer) throws IOException {
        int searchFrom = 0;
        while (true) {
            int lineEnd = indexOfCrLf(buffer, searchFrom);
            if (lineEnd >= 0) {
                return lineEnd;
            }
            searchFrom = Math.max(0, buffer.position() - 1);
            if (!buffer.hasRemaining() || channel.read(buffer) < 0) {
                return -1;
            }
        }
    }

    private static int indexOfCrLf(ByteBuffer buffer, int from) {
        for (int i = from; i + 1 < buffer.position(); ++i) {
            if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n') {
                return i;
            }
        }
        return -1;
    }

    private String buildHeaders(String appName) {
        return header(ProxyConsts.MELTELIO_SESSION_ID_HEADER, sessionId)
                + header(ProxyConsts.MELTELIO_APP_ID_HEADER, appName)
                + header(ProxyConsts.MELTELIO_USER_ID_HEADER, publicId);
    }

    private static String header(String name, String value) {
        return name + ": " + LINE_BREAKS.removeFrom(Strings.nullToEmpty(value)) + "\r\n";
    }

    /**
     * Moves the bytes from offset on to make room for insert, leaving the buffer's position after
     * the last byte.
     */
    private static void insertAfterRequestLine(ByteBuffer buffer, int offset, byte[] insert) {
        ByteBuffer rest = buffer.duplicate();
        ((Buffer) rest).limit(buffer.position());
        ((Buffer) rest).position(offset);
        byte[] restBytes = new byte[rest.remaining()];
        rest.get(restBytes);

        ((Buffer) buffer).position(offset);
        buffer.put(insert);
        buffer.put(restBytes);
    }

    private void logDebug(String format, Object... args) {
        log.dfmt(debugPrefix + format, args);
    }
}
