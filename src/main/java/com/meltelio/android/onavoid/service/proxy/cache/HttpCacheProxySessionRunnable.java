/*
 * Relays one client connection through the configured proxy and caches HTTP responses along the
 * way. A selector loop reads from the client socket and, once the first request is forwarded, from
 * a proxy socket opened on demand. Outgoing bytes go to HttpRequestParser and incoming bytes to
 * HttpResponseParser, whose callbacks on this object rewrite headers and write bodies to the
 * opposite socket. A FIFO of requests pairs each response with the request it answers, so bodies
 * can be saved to HttpCache or replayed from it. The flag isValidConnection is cleared by any
 * failure, which stops both the loop and the callbacks.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;
import com.google.common.io.OutputSupplier;
import com.meltelio.android.common.utils.EncodingUtils;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.RandomTokenGenerator;
import com.meltelio.android.onavoid.service.proxy.ProxyConsts;
import com.meltelio.android.onavoid.service.vpn.ErrorStorage;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Acts as the Runnable that owns the session and as the callback target of both parsers. All
 * callbacks run through pump, so they share the single data buffer, the selector and the request
 * queue without locking.
 */
public class HttpCacheProxySessionRunnable implements HttpRequestParser.IHttpRequestArrived,
        HttpResponseParser.IHttpResponseArrived, Runnable {

    /**
     * Shared by every session; the debug and warning helpers below add a per-session prefix to
     * each message.
     */
    private static final LogInterface log = Logger.WARNINGS_LOG;

    /**
     * Shared generator for the per-session threadToken; it is static, so one instance serves all
     * sessions.
     */
    private static final RandomTokenGenerator tokenGenerator = new RandomTokenGenerator();

    /**
     * Used only by sha1Base64 to turn the raw digest bytes into text for the checksum header.
     */
    private static final EncodingUtils encodingUtils = new EncodingUtils.AndroidEncodingUtils();

    // Incoming data buffer
    public static final int BUFFER_SIZE = 8092;

    /**
     * Kept per instance, because a CharsetEncoder holds state and must not be shared between
     * threads; it encodes every serialized header block.
     */
    private CharsetEncoder encoder =  ProxyConsts.SAFE_CHARSET.newEncoder();

    /**
     * Holds one read from either socket at a time: pumpBulk clears it, fills it, flips it and
     * hands it to a parser. run sets it to null when the session ends.
     */
    private ByteBuffer dataBuffer;

    // Address of the proxy for the current connection
    private InetSocketAddress proxyAddress;

    /**
     * The client's address and port from the accepted local socket; they are used only to build
     * localName.
     */
    private InetAddress localHost;
    private int localPort;

    /**
     * Stays null until the first request or raw request content needs forwarding. It always
     * connects to proxyAddress, never to the host named in the request.
     */
    private SocketChannel remoteSocket;
    private SocketChannel localSocket;

    // Selector for the local and remote channels
    private Selector selector;

    /**
     * pump compares selected keys to these by identity to choose the direction. remoteKey stays
     * null until connectRemoteSocket registers the proxy socket.
     */
    private SelectionKey localKey;
    private SelectionKey remoteKey;

    // Cleared when session is closed
    private boolean isValidConnection;
    /**
     * Read once in the constructor, so a settings change takes effect only for later sessions.
     */
    private boolean isCacheEnabled;

    /**
     * Created in run with this object as the callback, so their callbacks land in
     * onRequestArrived/onResponseArrived and the raw-content methods.
     */
    private HttpRequestParser httpRequestParser;
    private HttpResponseParser httpResponseParser;

    /**
     * Set to null in run's finally, so cache calls are valid only while pump is running.
     */
    private HttpCache httpProxyCache;

    private String remoteName;
    private String localName;
    private String debugPrefix;
    /**
     * Passed to every create, append and markComplete call, so the cache can tell this session's
     * partial writes from another session's writes to the same URL.
     */
    private String threadToken;

    /**
     * Each request is added when its headers are first seen and removed when its response's final
     * chunk arrives. The head is always the request the current response answers, which holds only
     * if the proxy answers in request order.
     */
    private Queue<HttpRequest> requestsQueue;

    /**
     * Only gathers settings and builds names here; no socket is opened and the selector does not
     * exist yet, so run must be called before any traffic flows.
     */
    public HttpCacheProxySessionRunnable(SystemRepository systemRepository, HttpCache httpProxyCache, SocketChannel localSocket) throws Exception {
        // A 64-bit random token that identifies this session as the writer of cache entries.
        threadToken = tokenGenerator.nextTokenWithBits(64);
        requestsQueue = new LinkedList<HttpRequest>();

        this.httpProxyCache = httpProxyCache;
        this.localSocket = localSocket;

        this.isValidConnection = true;
        // When this is false, no checksum header is added to requests and no response is saved,
        // but a cache-hit response is still served from the cache.
        this.isCacheEnabled = systemRepository.shouldExtendLocalCache();
        if(!this.isCacheEnabled) {
            logDebug("Local Cache is disabled...");
        }
        // The socket's peer, meaning the client's address rather than this device's listening
        // address.
        this.localHost = localSocket.socket().getInetAddress();
        this.localPort = localSocket.socket().getPort();

        // Initiate buffer
        this.dataBuffer = ByteBuffer.allocate(BUFFER_SIZE);

        // Extract proxy host and port
        String proxyHost = systemRepository.getProxyHost();
        // Building the InetSocketAddress from a host name tries to resolve it at once; an
        // out-of-range port throws IllegalArgumentException out of the constructor.
        int proxyPort = systemRepository.getProxyPort();

        // Create proxy address
        this.proxyAddress = new InetSocketAddress(proxyHost, proxyPort);

        // Build debug and error messages
        this.remoteName = String.format("%s:%d", this.proxyAddress.getHostName(),
                this.proxyAddress.getPort());
        this.localName = String.format("%s:%d", this.localHost.getHostAddress(),
                this.localPort);
        // Put at the start of every log line from this session so interleaved sessions can be told
        // apart.
        this.debugPrefix = String.format("[HTTP CACHE SESSION %s]: ", this.localName);
    }

    /**
     * Can be run only once: the finally block nulls the buffer and the parsers, so a second call
     * would fail as soon as the buffer is touched.
     */
    public void run() {
        try {
            // pump and every callback check this flag; any step that fails sets it to false to end
            // the session.
            this.isValidConnection = true;

            // Initiate
            ((Buffer) this.dataBuffer).clear();
            ((Buffer) this.dataBuffer).flip();

            // And loop it!
            this.localSocket.configureBlocking(false);

            // The parsers must exist before the first read, since pumpBulk passes data straight to
            // them.
            this.httpRequestParser = new HttpRequestParser(this);
            this.httpResponseParser = new HttpResponseParser(this);
            // The selector has to be open before pump starts, because connectRemoteSocket, called
            // from inside a parser callback, registers the proxy socket with it.
            this.selector = Selector.open();

            // Only the client socket is watched at first; the proxy socket joins later, once it
            // connects.
            this.localKey = this.localSocket.register(this.selector,
                    SelectionKey.OP_READ, null);

            logDebug("run: %d: New Connection", this.localSocket.socket().getPort());
            this.pump();

        } catch (ClosedChannelException e) {
            // Reached when the client socket was already closed before it could be made
            // non-blocking or registered.
            logWarning("Channel close when configured to non-blocking.");
        } catch (Exception e) {
            logWarning("Exception caught from session! remote='%s'", this.remoteName);
            logException(e);
        } finally {
            logDebug("Closing Session..");
            // safeClose accepts null, which covers sessions that never opened a proxy connection.
            safeClose(this.localSocket);
            safeClose(this.remoteSocket);
            this.dataBuffer = null;
            this.httpProxyCache = null;
            this.httpRequestParser = null;
            this.httpResponseParser = null;
            logDebug("Done!");
        }
    }

    /**
     * Returns either a connected channel or null, and never throws. Failures are logged and
     * counted under one of two counters, and the channel is closed before null is returned.
     */
    private SocketChannel establishRemoteConnection(
            InetSocketAddress remoteSocketAddress) {
        SocketChannel remoteSocket = null;

        try {
            // Create a new channel
            remoteSocket = SocketChannel.open();

            // Protect
            if (!LocalVpnService.getInstance().protect(
                    remoteSocket.socket())) {
                remoteSocket.close();
                throw new IOException(String.format(
                        "Protect failed for remote %s", this.remoteName));
            }

            // Keep-alive and address reuse are set before connecting, while the socket is still
            // unconnected.
            remoteSocket.socket().setKeepAlive(true);
            remoteSocket.socket().setReuseAddress(true);

            // Connect remote
            try {
                // The channel is still in its default blocking mode, so connect waits until the
                // connection is made or fails; connectRemoteSocket switches it to non-blocking
                // afterwards.
                remoteSocket.connect(remoteSocketAddress);

                if (!remoteSocket.finishConnect()) {
                    throw new ConnectException(String.format(
                            "Failed establishing connection to %s",
                            this.remoteName));
                }
            } catch (IOException e) {
                // Connect failures get their own counter and close the channel; the method then
                // returns null.
                logWarning("Failed establishing connection to %s",
                        this.remoteName);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_IO_EXCEPTION);
                log.e(e);
                remoteSocket.close();
                remoteSocket = null;
            }

        } catch (Exception e) {
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION);
            safeClose(remoteSocket);
            remoteSocket = null;
        }

        // Null means the caller's writes will hit the null-destination check in handleNewData and
        // end the session.
        return remoteSocket;
    }

    // Wait for incoming messages and push data
    private void pump() {
        try {
            // Counts back-to-back 10-second select timeouts; 90 of them, about 15 minutes with no
            // traffic in either direction, end the session.
            int consecutiveSelectTimeouts = 0;
            // Runs until a handler or callback clears the flag; the finally block below then
            // closes the selector.
            while (this.isValidConnection) {

                logDebug("Pump: before select");

                // Wait for events
                int n = this.selector.select(10000);

                logDebug("Pump: after select: %d", n);
                // Zero keys means the 10-second wait expired with nothing to read.
                if (n == 0) {

                    // Might be closed
                    if (!this.localSocket.isOpen() || ((this.remoteSocket != null) && !this.remoteSocket.isOpen())) {
                        // A closed channel's key is cancelled and never selected, so closure is
                        // detected only here on timeout; the exception ends the loop through the
                        // ClosedChannelException handler.
                        throw new ClosedChannelException();
                    }

                    // Check for idle timeout
                    consecutiveSelectTimeouts++;

                    logDebug("Pump: Select timed out %d times (remote open: %s (%s connected); local open: %s (%s connected))", consecutiveSelectTimeouts,
                            this.remoteSocket != null && this.remoteSocket.isOpen(), this.remoteSocket != null && this.remoteSocket.isConnected(),
                            this.localSocket.isOpen(), this.localSocket.isConnected());

                    // At 90 the idle limit is reached; the timeout exception is counted separately
                    // from general pump failures.
                    if (consecutiveSelectTimeouts >= 90) {
                        throw new IdleSessionTimeoutException(String.format("Connection between %s and %s has timed-out!", this.localName, this.remoteName));
                    }

                } else {

                    // Any activity restarts the idle count, so the limit only applies to
                    // uninterrupted silence.
                    consecutiveSelectTimeouts = 0;

                    // The loop condition also checks the flag, so the remaining selected keys are
                    // skipped once a handler fails.
                    for (Iterator<SelectionKey> i = this.selector
                            .selectedKeys().iterator(); (this.isValidConnection) && (i.hasNext());) {

                        SelectionKey currentKey = i.next();

                        // Client data goes out: pumpBulk sends it to the request parser, whose
                        // callbacks write it to the proxy socket.
                        if ((currentKey == this.localKey) && (currentKey.isReadable())) {
                            logDebug("Pump: pumpBulk: outgoing");
                            this.pumpBulk(Direction.OUTGOING, this.localSocket,
                                    this.localName, this.remoteSocket,
                                    this.remoteName);
                            logDebug("Pump: pumpBulk: after outgoing");

                        } else if ((currentKey == this.remoteKey) && (currentKey.isReadable())) {
                            logDebug("Pump: pumpBulk: incoming");
                            // Proxy data comes in: it goes through the response parser and back to
                            // the client.
                            this.pumpBulk(Direction.INCOMING,
                                    this.remoteSocket, this.remoteName,
                                    this.localSocket, this.localName);
                            logDebug("Pump: pumpBulk: after incoming");

                        } else {
                            // Covers keys that are selected but not readable, which are logged and
                            // then dropped.
                            logDebug("Pump: pumpBulk: unknown");
                            logWarning(
                                    "Unhandled key: isLocal=%s, isRemote=%s, isValid=%s, isReadable=%s",
                                    (currentKey == localKey),
                                    (currentKey == remoteKey),
                                    currentKey.isValid(),
                                    currentKey.isReadable()
                            );
                        }

                        // The Selector never removes keys from its selected set on its own;
                        // without this the same key would be handled again after the next select.
                        i.remove();
                    }
                }
            }
        } catch (ClosedChannelException e) {
            // Closure of either socket ends the pump without counting an error.
            logWarning("ClosedChannel on %d", this.localSocket.socket().getLocalPort());
        } catch (IdleSessionTimeoutException e) {
            logWarning(
                    "Sockets aren't responding for too long, closing sessions (remote='%s')",
                    this.remoteName);
            log.e(e);
            // Idle timeouts are counted separately from unexpected pump exceptions, which also
            // store a sample.
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_IDLE_TIMEOUT);
        } catch (Exception e) {
            logWarning("Exception caught from connection pump! (remote='%s')",
                    this.remoteName);
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_CACHE_SESSION_PUMP_EXCEPTION);
            ErrorStorage.addSample(ErrorStorage.ErrorType.TCP_CACHE_SESSION_PUMP_EXCEPTION, e);
        } finally {
            try {
                // Whatever the exit path, the flag is cleared and the selector closed, which
                // cancels both keys; the sockets themselves are closed later by run.
                this.isValidConnection = false;
                if (!this.localSocket.isOpen())
                    logDebug("[%s] CLOSED", this.localName);
                if (this.remoteSocket != null && !this.remoteSocket.isOpen())
                    logDebug("[%s] CLOSED", this.remoteName);
                if((this.selector != null))
                    this.selector.close();
            } catch (IOException e) {
                logWarning("Couldn't close the session!");
                logException(e);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_SOCKET_CLOSE_FAILED);
            }
        }
        logDebug("Pump: ended");
    }

    /**
     * Thrown and caught only inside handleNewData to get out of a write loop that stopped making
     * progress.
     */
    private class TooManyEmptyWritesException extends IOException {

        public TooManyEmptyWritesException(String strError) {
            super(strError);
        }

    }

    /**
     * Picks the parser in pumpBulk and labels writes in the logs.
     */
    public static enum Direction {
        OUTGOING, INCOMING
    }

    /**
     * Drains everything now available on the source into the matching parser, one buffer at a
     * time. For example, 20000 waiting bytes are parsed as 8092, 8092 and 3816; the next pass
     * reads nothing and breaks out. The destination is reached only through the parser's
     * callbacks.
     */
    private void pumpBulk(Direction pumpDirection,
            SocketChannel srcSocket,
            String srcHost,
            SocketChannel dstSocket,
            String dstHost)
    {
        ((Buffer) this.dataBuffer).clear();

        try {
            int bytesRead;

            do {
                // Read
                logDebug("pumpBulk: Reading %s", pumpDirection.toString());

                // Keeps reading until the buffer is full or a read returns 0 (nothing more for
                // now) or -1 (end of stream). A partial read therefore does not stop the fill.
                do {
                    bytesRead = srcSocket.read(this.dataBuffer);
                } while (bytesRead > 0 && this.dataBuffer.hasRemaining());
                ((Buffer) this.dataBuffer).flip();

                logDebug("pumpBulk: remaining: %d", this.dataBuffer.remaining());

                // An empty buffer after flipping means this pass read nothing, either because no
                // data was waiting or because the stream ended.
                if (!this.dataBuffer.hasRemaining())
                    break;

                logDebug("pumpBulk: [%s] ==> READ bytes=%d", srcHost,
                        this.dataBuffer.remaining());

                // Handle data
                if (pumpDirection == Direction.OUTGOING) {
                    // The parser reports what it finds through this object's callbacks, which
                    // forward the bytes.
                    this.httpRequestParser.parseData(this.dataBuffer);
                } else if (pumpDirection == Direction.INCOMING) {
                    this.httpResponseParser.parseData(this.dataBuffer);
                }

                ((Buffer) this.dataBuffer).clear();

                // A callback that failed clears the flag, which stops draining even if more data
                // is waiting.
                logDebug("pumpBulk: isValid: %s", this.isValidConnection);
            } while(this.isValidConnection);

            // If the channel closed (bytesRead==-1) or remote socket is not
            // connected anymore
            if ((bytesRead < 0) || (!srcSocket.isOpen())) {
                // A read of -1 means the peer closed its side; the whole session then ends, and
                // run closes both sockets.
                logDebug("[%s] CLOSED", srcHost);
                this.isValidConnection = false;
            }

            logDebug("[%s] Done reading all data, socket still open", srcHost);

            // Everything is fine, carry on
        } catch (BufferUnderflowException e) {
            // Every failure ends the session through handlePumpBulkError, which logs a warning and
            // counts it.
            handlePumpBulkError("BufferUnderflow: [remote=%s]", srcHost);
            log.e(e);

        } catch (HttpParser.StupidBufferException e) {
            // Parse failures are logged with the message of the underlying cause.
            handlePumpBulkError("Exception parsing http: %s [remote=%s]", e.getCause().getMessage(), srcHost);
            logException(e);

        } catch (IOException e) {
            handlePumpBulkError("SocketException occurred during pump read (may be normal behavior): %s [remote=%s]", e.getMessage(), srcHost);
            log.e(e);

        } catch (Exception e) {
            handlePumpBulkError("Exception occurred during pump read: %s [remote=%s]", e.getMessage(), srcHost);
            ErrorStorage.addSample(ErrorStorage.ErrorType.TCP_CACHE_SESSION_BULK_PUMP_EXCEPTION, e);
            logException(e);
        }
    }

    /**
     * All pumpBulk failures share one counter; clearing the flag makes pump stop after the current
     * key.
     */
    private void handlePumpBulkError(String message, Object... args) {
        logWarning(message, args);
        this.isValidConnection = false;
        ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_CACHE_SESSION_BULK_PUMP_EXCEPTION);
    }

    // Handle client or remote incoming data
    private void handleNewData(Direction direction,
            String dstHost,
            SocketChannel dstSocket,
            ByteBuffer dataBuffer)
    {
        // Writes the whole buffer to a non-blocking channel, which may accept fewer bytes or none.
        // The buffer's position moves forward with each write, so the caller learns from
        // remaining() what was left unsent. Every failure clears isValidConnection instead of
        // throwing.
        try {
            logDebug("handleNewData: %s", direction );
            // A null destination means the proxy connection could not be made; the session is
            // ended instead of dropping the data silently.
            if (dstSocket == null) {
                logWarning("handleNewData: dstSocket is null [dst=%s]", dstHost);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_CACHE_SESSION_DST_SOCKET_NULL);
                this.isValidConnection = false;
                return;
            }

            int numEmptyWrites = 0;

            // Write data to destination
            while (dataBuffer.hasRemaining()) {
                // Returns the number of bytes accepted and moves the buffer's position forward by
                // that amount.
                int n = dstSocket.write(dataBuffer);

                logDebug("handleNewData: [%s] <== WROTE bytes=%d", dstHost, n);

                // If we can't write
                if (n <= 0) {
                    numEmptyWrites++;

                    // Only consecutive empty writes count, since any progress resets the counter.
                    // In the worst case 101 empty writes with sleeps at 3, 6 … 99 hold this thread
                    // for about 16.5 seconds, and both directions stall meanwhile.
                    if (numEmptyWrites > 100) {
                        throw new TooManyEmptyWritesException(String.format("dstSocket [%s] is stuck on empty writes!", dstHost));
                    }

                    // Every third empty write in a row waits 500 ms to give the peer time to drain
                    // its receive buffer.
                    if (numEmptyWrites % 3 == 0) {
                        try {
                            logWarning("Sleeping after %d empty writes",
                                    numEmptyWrites);
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // An interrupt is taken as a request to end the session, so the write
                            // stops with data left over.
                            this.isValidConnection = false;
                            break;
                        }
                    }
                } else {
                    // Progress resets the counter, so a slow but moving peer is never cut off.
                    numEmptyWrites = 0;
                }
            }

        } catch (ClosedChannelException e) {
            // Channel was closed
            logDebug("handleNewData: [%s] CLOSED", dstHost);
            // The destination was closed; this counts as a normal end, not an error.
            this.isValidConnection = false;

        } catch (TooManyEmptyWritesException e) {
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_TOO_MANY_EMPTY_WRITES);
            this.isValidConnection = false;

        } catch (SocketException e) {
            logWarning("handleNewData: SocketException occurred during write (may be normal behavior): %s [dst=%s]", e.getMessage(), dstHost);
            log.e(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_CACHE_SESSION_HANDLE_SOCKET_EXCEPTION);
            this.isValidConnection = false;

        } catch (Exception e) {
            logWarning("handleNewData: Exception occurred during write: %s [dst=%s]", e.getMessage(), dstHost);
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_CACHE_SESSION_HANDLE_EXCEPTION);
            ErrorStorage.addSample(ErrorStorage.ErrorType.TCP_CACHE_SESSION_HANDLE_EXCEPTION, e);
            this.isValidConnection = false;

        } finally {
            // Runs on every path, so a partial write is always logged, whatever the cause.
            if (dataBuffer.hasRemaining()) {
                logWarning(
                        "Didn't write all the data to the socket (%s). Remaining=%d", dstHost, dataBuffer.remaining());
            }
        }
    }

    /**
     * Accepts null channels, and since closing an already closed channel does nothing, both
     * sockets can be passed to it unconditionally.
     */
    private void safeClose(SocketChannel socket) {
        if (socket != null && socket.socket() != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logWarning("Failed closing socket '%s'!", socket.socket()
                        .getInetAddress());
                logException(e);
            }
        }
    }

    private void logDebug(String format, Object... args) {
        // The thread id is added to the prefix so log lines from concurrent sessions can be told
        // apart.
        String message = debugPrefix + ":" + Thread.currentThread().getId() + ":" + format;
        log.dfmt(message, args);
    }

    private void logError(String format, Object... args) {
        log.efmt(this.debugPrefix + format, args);
    }

    private void logWarning(String format, Object... args) {
        log.wfmt(this.debugPrefix + format, args);
    }

    /**
     * Each exception report is tagged with the proxy endpoint of this session.
     */
    private void logException(Exception e) {
        ExceptionLogger.logException(e, String.format("target='%s'", remoteName));
    }

    /**
     * Reads the entire cached body to compute its SHA-1, then Base64-encodes the 20-byte digest.
     */
    private static String sha1Base64(InputSupplier<InputStream> inputSupplier) throws IOException {
        byte[] bytes = ByteStreams.hash(inputSupplier, Hashing.sha1()).asBytes();
        return encodingUtils.encodeBase64(bytes);
    }

    /**
     * Called for each piece of a parsed request. Offset 0 means the headers are new: the request
     * is queued, gets a checksum header, opens the proxy connection if needed, and has its headers
     * written before any body bytes.
     */
    @Override
    public void onRequestArrived(HttpRequest request, int offset, ByteBuffer data) {
        logDebug("onRequestArrived: %s; %d (%d)", request.toString(), offset, data == null ? 0 : data.remaining());
        // After a failure, later callbacks are ignored so nothing more is written to half-broken
        // sockets.
        if (!this.isValidConnection) {
            logWarning("onRequestArrived: Connection not valid - not handling");
            return;
        }

        int bytesToSend = data.remaining();
        try {
            if (offset == 0) {
                // Queued before forwarding, so the response can find its request however soon it
                // arrives.
                this.requestsQueue.add(request);

                if (isCacheEnabled) {
                    // Changes the request's header map before it is serialized below, so the
                    // checksum header goes out with this request.
                    addSuperCacheChecksumIfAvailable(request);
                }

                // The proxy connection is opened on first use; if that fails, the header write
                // below runs into the null-socket check and ends the session.
                if (this.remoteSocket == null) {
                    connectRemoteSocket();
                }
                writeHttpHeadersAndCommandLineToSocket(request.getCommandLine(),
                        request.getHeaders(), this.remoteSocket);
            }

            if (data != null && data.remaining() > 0) {
                logDebug("Sending request data: %d bytes", data.remaining());
                // Body bytes after the headers; for a request whose body spans several reads,
                // later calls arrive with a non-zero offset and only this part runs.
                this.handleNewData(Direction.OUTGOING, this.proxyAddress.getHostName(), this.remoteSocket, data);

                if (data.hasRemaining()) {
                    logError("onRequestArrived: ERROR: Could not write all response - %d remaining (out of %d)",
                            data.remaining(), bytesToSend);
                }
            }
        } catch (IOException e) {
            if (data.hasRemaining()) {
                logError("onRequestArrived: ERROR: Could not write all response - %d remaining (out of %d)",
                        data.remaining(), bytesToSend);
            }
            logException(e);
            // Any I/O failure ends the session; partly written data is logged rather than retried.
            this.isValidConnection = false;
        }
    }

    /**
     * Adds the checksum header only when a cached copy exists and can be hashed; otherwise the
     * request is forwarded unchanged.
     */
    private void addSuperCacheChecksumIfAvailable(HttpRequest request) {
        try {
            InputSupplier<InputStream> inputSupplier = this.httpProxyCache.getCachedInputSupplier(request.getRequestUrl());
            String checksum = sha1Base64(inputSupplier);
            log.dfmt("Adding header, checksum=%s, url=%s", checksum, request.getRequestUrl());
            // This header goes to the proxy, so it is not stripped; only response headers pass
            // through the prefix filter.
            request.getHeaders().put("Meltelio-Cache-Checksum", checksum);
        } catch (DiskLruHttpCache.NoCacheEntryException e) {
            log.dfmt("No cached resource, url=%s", request.getRequestUrl());
        } catch (IOException e) {
            log.dfmt("Couldn't calculate checksum, url=%s, e=%s", request.getRequestUrl(), e);
        }
    }

    /**
     * Called for each piece of a parsed response. It ties the response to the request at the head
     * of the queue, and then either replays a cached body or saves and forwards the proxy's bytes.
     */
    @Override
    public void onResponseArrived(HttpResponse response, int offset, ByteBuffer data) {
        logDebug("onResponseArrived: %s; %d (%d)", response, offset, data == null ? 0 : data.remaining());
        if (!this.isValidConnection) {
            logWarning("onResponseArrived: Connection not valid - not handling");
            return;
        }
        int bytesToSend = data.remaining();
        try {
            boolean isNewHttpResponse = offset == 0;
            // The chunk is final when it reaches the declared length: with Content-Length 10000,
            // offset 8000 and 2000 bytes remaining, 2000 + 8000 ≥ 10000. A response of length 0 is
            // final on its first call.
            boolean isFinalHttpReponseChunk = data.remaining() + offset >= response.getContentLength();

            // Peeked before any removal, so this call still has its request even when the final
            // chunk pops it below.
            HttpRequest request = this.requestsQueue.peek();
            if (isFinalHttpReponseChunk) {
                if (this.requestsQueue.isEmpty()) {
                    // A final chunk with nothing queued cannot be matched to a request; as an
                    // IOException it ends the session through the catch below.
                    throw new CantAssociateResponseWithRequestException();
                }
                // Popped only on the final chunk, so the next response pairs with the next
                // request.
                this.requestsQueue.remove();
            }

            if (isNewHttpResponse) {
                boolean isSuperCacheHit = isSuperCacheHit(response);
                if (isSuperCacheHit) {
                    try {
                        // The cached copy is sent instead of the proxy's body; the return skips
                        // both cache writing and forwarding of this chunk's data.
                        handleSuperCacheHit(response, request);
                        if (!isFinalHttpReponseChunk) {
                            logError("SuperCache hit but not a final response chunk, url=%s",
                                    request.getRequestUrl());
                        }
                    } catch (DiskLruHttpCache.NoCacheEntryException e) {
                        // Rewrapped as IOException so the outer catch ends the session.
                        throw new IOException("No cache entry even though there was a cache hit. Race?", e);
                    }
                    return;
                } else if (Logger.SHOULD_LOG && response.getHeaders().containsKey("Meltelio-Server-Checksum")) {
                    String serverChecksum = response.getHeaders().get("Meltelio-Server-Checksum");
                    String clientChecksum = request.getHeaders().get("Meltelio-Cache-Checksum");
                    log.dfmt("SuperCache miss, server_checksum=%s, client_checksum=%s, url=%s",
                            serverChecksum, clientChecksum, request.getRequestUrl());
                }
            }

            // Bodies are streamed into the cache chunk by chunk as they pass through, but only for
            // responses that SuperCacheDecisions accepts.
            if (this.isCacheEnabled && SuperCacheDecisions.shouldSaveResponse(request, response)) {
                updateCache(request.getRequestUrl(), data, isNewHttpResponse, isFinalHttpReponseChunk);
            }

            if (isNewHttpResponse) {
                logDebug("Sending response headers: %d bytes (connected: %s; open: %s)",
                        data.remaining(), this.localSocket.isConnected(), this.localSocket.isOpen());
                // Headers whose names start with the custom prefix are removed before the response
                // reaches the client.
                writeHttpHeadersAndCommandLineToSocket(response.getCommandLine(),
                        stripMeltelioHeaders(response.getHeaders()), this.localSocket);
            }
            if (data != null && data.remaining() > 0) {
                logDebug("Sending response data: %d bytes (connected: %s; open: %s)",
                        data.remaining(), this.localSocket.isConnected(), this.localSocket.isOpen());
                // Sent after the headers, so the client sees a well-formed response.
                this.handleNewData(Direction.INCOMING, this.localName, this.localSocket, data);

                if (data.hasRemaining()) {
                    logError("onResponseArrived: ERROR: Could not write all response - %d remaining (out of %d)",
                            data.remaining(), bytesToSend);
                }
            }
        } catch (IOException e) {
            if (data.hasRemaining()) {
                logError("onResponseArrived: ERROR: Could not write all response - %d remaining (out of %d)",
                        data.remaining(), bytesToSend);
            }
            logException(e);
            this.isValidConnection = false;
        }
    }

    /**
     * The first chunk creates the entry and later chunks append to it; the final chunk marks it
     * complete. A response that fits in a single chunk does both create and markComplete in one
     * call.
     */
    private void updateCache(String requestUrl, ByteBuffer data, boolean isNewHttpResponse, boolean isFinalHttpReponseChunk) {
        if (isNewHttpResponse) {
            this.httpProxyCache.createCacheResource(requestUrl, data, this.threadToken);
        } else {
            this.httpProxyCache.appendToCacheResource(requestUrl, data, this.threadToken);
        }

        if (isFinalHttpReponseChunk) {
            this.httpProxyCache.markComplete(requestUrl, this.threadToken);
        }
    }

    /**
     * Sends the proxy's status line and headers, without prefixed headers and with the length of
     * the cached body, then streams the cached body to the client. Throws NoCacheEntryException if
     * the entry is missing by now.
     */
    private void handleSuperCacheHit(HttpResponse response, HttpRequest request) throws IOException {
        log.dfmt("SuperCache hit, url=%s", request.getRequestUrl());
        final HttpCache.CachedInputSupplier cachedInputSupplier = this.httpProxyCache.getCachedInputSupplier(request.getRequestUrl());

        // Content-Length must match the bytes actually sent: a 5120-byte cached body gives
        // "Content-Length: 5120", whatever the proxy reported.
        Map<String, String> fixedHeaders = fixContentLength(stripMeltelioHeaders(response.getHeaders()), cachedInputSupplier.getSize());
        writeHttpHeadersAndCommandLineToSocket(response.getCommandLine(), fixedHeaders, this.localSocket);

        // Adapts socket writes to an OutputStream so ByteStreams.copy can push cached bytes
        // straight to the client.
        final OutputSupplier<OutputStream> writeDataBackOutputSupplier = new OutputSupplier<OutputStream>() {
            @Override
            public OutputStream getOutput() throws IOException {
                return new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Single-byte writes are wrapped as a one-byte array so that both write
                        // paths share the same code.
                        byte[] byteBuffer = new byte[] { (byte) b };
                        writeByteArray(byteBuffer, 0, 1);
                    }

                    @Override
                    public void write(byte[] buffer, int offset, int length) throws IOException {
                        writeByteArray(buffer, offset, length);
                    }

                    // ByteBuffer.wrap does not copy, and handleNewData finishes writing before
                    // returning, so the caller's array can be reused right after. Unsent bytes are
                    // logged by handleNewData.
                    private void writeByteArray(byte[] buffer, int offset, int length) {
                        log.dfmt("writing %s cached bytes back to socket, buffer_size=%s, offset=%s", length, buffer.length, offset);
                        handleNewData(Direction.INCOMING, localName, localSocket, ByteBuffer.wrap(buffer, offset, length));
                    }
                };
            }
        };

        // Opens the cached input stream and the adapter, copies every byte, and closes both.
        ByteStreams.copy(cachedInputSupplier, writeDataBackOutputSupplier);
    }

    /**
     * Only an exact, case-sensitive "Hit" counts; if the header is missing, the result is false.
     */
    private boolean isSuperCacheHit(HttpResponse response) {
        String result = response.getHeaders().get("Meltelio-SuperCache-Result");
        return "Hit".equals(result);
    }

    private Map<String, String> fixContentLength(Map<String, String> headers, long length) {
        // Copies into an insertion-ordered map so the source map is left untouched and header
        // order is kept.
        Map<String, String> fixedHeaders = Maps.newLinkedHashMap(headers);
        // Replaces an entry with exactly this key in place; otherwise the new header is added at
        // the end.
        fixedHeaders.put("Content-Length", Long.toString(length));
        return fixedHeaders;
    }

    /**
     * Returns a filtered view, not a copy, leaving out every key that starts with the prefix; the
     * match is case-sensitive.
     */
    private Map<String, String> stripMeltelioHeaders(Map<String, String> headers) {
        return Maps.filterKeys(headers, new Predicate<String>() {
            @Override
            public boolean apply(String key) {
                return !key.startsWith("Meltelio-");
            }
        });
    }

    /**
     * Serializes and encodes the head of the message, then writes it through handleNewData, so
     * write failures end the session there rather than throwing from here.
     */
    private int writeHttpHeadersAndCommandLineToSocket(String commandLine, Map<String, String> httpHeaders, SocketChannel socket) throws IOException {
        StringBuilder httpMessage = serializeHttpHeaders(commandLine, httpHeaders);
        // Write
        logDebug("Writing HTTP headers: %d bytes", httpMessage.length());

        ByteBuffer httpMessageBuffer = this.encoder.encode(CharBuffer.wrap(httpMessage));

        logDebug("HTTP Message: %s", httpMessage);

        // The direction is only a log label here; the same path writes request heads to the proxy
        // and response heads to the client.
        this.handleNewData(Direction.OUTGOING, "headers", socket, httpMessageBuffer);

        int writtenBytes = httpMessage.length() - httpMessageBuffer.remaining();

        // Report headers that weren't fully written
        if(httpMessageBuffer.hasRemaining()) {
            logError("ERROR: Could not write all headers - %d remaining (out of %d)",
                    httpMessageBuffer.remaining(), httpMessage.length());
        } else {
            logDebug("Done writing %d bytes", writtenBytes);
        }

        return writtenBytes;
    }

    /**
     * Builds the head of the message. For example, "GET /a HTTP/1.1" with Host and Accept gives
     * "GET /a HTTP/1.1\r\nHost: x\r\nAccept: y\r\n\r\n".
     */
    private StringBuilder serializeHttpHeaders(String commandLine, Map<String, String> httpHeaders) {
        StringBuilder httpMessage = new StringBuilder();

        httpMessage.append(commandLine);
        httpMessage.append("\r\n");

        // Joiner puts CRLF only between entries, so the append below ends the last header line and
        // the next one adds the blank line that ends the headers.
        Joiner.on("\r\n").withKeyValueSeparator(": ").appendTo(httpMessage, httpHeaders);
        httpMessage.append("\r\n");

        // Extra CRLF to end headers
        httpMessage.append("\r\n");
        return httpMessage;
    }

    /**
     * Forwards bytes the parser passes on without interpreting, opening the proxy connection first
     * if this is the first traffic.
     */
    @Override
    public void onRequestRawContent(ByteBuffer data) {
        logDebug("onRequestRawContent: %d", data.remaining());
        if (data.remaining() > 0) {
            if (this.remoteSocket == null) {
                connectRemoteSocket();
            }
            this.handleNewData(Direction.OUTGOING, this.proxyAddress.getHostName(), this.remoteSocket, data);
        }
    }

    /**
     * Failure leaves remoteSocket null, so later writes end the session through handleNewData's
     * null check. Must run while the selector from run is open.
     */
    private void connectRemoteSocket() {
        logDebug("Connecting to: %s", this.remoteName);
        this.remoteSocket = this.establishRemoteConnection(
                this.proxyAddress);
        logDebug("Connected");

        if (this.remoteSocket == null) {
            logError("Failed connecting to remote %s:%d",
                    this.proxyAddress.getHostName(),
                    this.proxyAddress.getPort());
        } else {
            // Register the channel with the selector
            try {
                // A channel has to be non-blocking before it can be registered with a selector.
                this.remoteSocket.configureBlocking(false);
                this.remoteKey = this.remoteSocket.register(
                        this.selector, SelectionKey.OP_READ,
                        null);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Raw response bytes go straight to the client; they are neither cached nor matched to a
     * request.
     */
    @Override
    public void onResponseRawContent(ByteBuffer data) {
        logDebug("onResponseRawContent: %d", data.remaining());
        if (data.remaining() > 0) {
            this.handleNewData(Direction.INCOMING, this.localName, this.localSocket, data);
        }
    }

    /**
     * Thrown by pump after 90 empty selects in a row and caught there.
     */
    public class IdleSessionTimeoutException extends IOException {

        public IdleSessionTimeoutException(String strError) {
            super(strError);
        }
    }

    /**
     * Extends IOException, so the catch in onResponseArrived handles it and ends the session.
     */
    private static class CantAssociateResponseWithRequestException extends IOException {
    }

}
