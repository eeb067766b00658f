/*
 * Relays one TCP connection, accepted from an app on the local VPN side, to its real or a
 * redirected destination, and copies bytes both ways until one side ends. The constructor looks up
 * the original destination in TcpSocketCache, keyed by the local peer's port. run then asks the
 * session listener where to connect, opens and protects the remote channel, flushes any bytes
 * already buffered, and hands both channels to pump. pump selects on both channels, and pumpBulk
 * and handleNewData move each read through the listener's bulk hooks to the other side. One
 * dataBuffer serves the whole session on the calling thread.
 */
package com.meltelio.android.onavoid.service.proxy;

import com.google.common.base.Throwables;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.vpn.ErrorStorage;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.service.vpn.TcpSocketCache;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * Each instance serves a single local connection; run drops its buffer and listener after a
 * session, so the instance is not reusable.
 */
public class TcpProxySessionRunnable implements Runnable {

    private static final LogInterface log = Logger.WARNINGS_LOG;

    /**
     * Chooses the remote address in onNewConnection and, when shouldCallBulkHooks is true, may
     * replace each bulk before it is written.
     */
    private TcpProxySessionListener tcpProxySessionHandler;

    private SocketChannel localSocket;
    private InetAddress localHost;
    private String appName;

    private int localPort;
    private InetAddress targetHost;
    private int targetPort;

    private String remoteName;

    /**
     * The peer port of localSocket, used as the TcpSocketCache key and in the debug prefix;
     * localPort holds the same value.
     */
    private int cacheKey;
    private String origTargetName;
    private String localName;

    /**
     * Shared by the initial flush and both pump directions; pumpBulk clears it before every read,
     * so no bytes carry over between calls.
     */
    private ByteBuffer dataBuffer;

    private String publicID;
    private String debugPrefix;

    /**
     * Both dump paths stay empty strings here and are only handed to logBuffer.
     */
    private String outgoingDumpFile;
    private String incomingDumpFile;


    /**
     * Capacity of dataBuffer, and so the largest chunk read or passed to the hooks at once.
     */
    public static final int BUFFER_SIZE = 8092;

    public TcpProxySessionRunnable(SystemRepository systemRepository,
                                   SocketChannel localSocket,
                                   String appName) throws Exception {
        this.localSocket = localSocket;
        this.appName = appName;
        // The identity's public ID is only passed on to the handler factory below.
        this.publicID = CommonSettings.getInstance().identity().get().publicId;

        // getInetAddress and getPort return the connected peer of localSocket, so the key is the
        // app side's port, not a port this side listens on.
        localHost = localSocket.socket().getInetAddress();
        cacheKey = localSocket.socket().getPort();
        localPort = cacheKey;

        TcpSocketCache socketCache = new TcpSocketCache(cacheKey);
        // Without a cache entry no destination is known, so construction fails and no session can
        // run.
        if (!socketCache.isUsed()) {
            throw new Exception("Started a TcpSession of an unknown local Socket (no CacheEntry found!)");
        }

        targetHost = socketCache.getRemoteIP();
        targetPort = socketCache.getRemotePort();
        dataBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        origTargetName = String.format("%s:%d", targetHost.getHostAddress(), targetPort);
        remoteName = origTargetName;
        localName = String.format("%s:%d", localHost.getHostAddress(), localPort);
        debugPrefix = String.format("[TCP SESSION %d]: ", cacheKey);
        incomingDumpFile = "";
        outgoingDumpFile = "";

        if (Logger.SHOULD_DUMP_NETWORK_LOGS) {
        }

        // The debug prefix is passed along so the handler's logs match this session's.
        tcpProxySessionHandler = HttpProxySessionHandler.getInstance(systemRepository, publicID, this.appName, debugPrefix);
    }

    public void run() {
        SocketChannel remoteSocket = null;
        try {
            ((Buffer) dataBuffer).clear();

            // The handler may read the app's first bytes from localSocket into dataBuffer while
            // deciding where to connect.
            InetSocketAddress targetSocketAddress = new InetSocketAddress(targetHost, targetPort);
            InetSocketAddress remoteSocketAddress = tcpProxySessionHandler.onNewConnection(appName,
                    targetSocketAddress,
                    localSocket,
                    dataBuffer);

            // A null result or an unresolved address falls back to the cached target, so the
            // session still goes through.
            if (remoteSocketAddress == null || remoteSocketAddress.getAddress() == null) {
                log.w("Returned remote socket is NULL. Will fail-safe to the original target");
                remoteSocketAddress = targetSocketAddress;
            }

            ((Buffer) dataBuffer).flip();

            // Identity comparison: it is true whenever the handler returned a different object,
            // even one with an equal address; the fallback above makes the two identical.
            if (remoteSocketAddress != targetSocketAddress) {
                remoteName = String.format("%s:%d", remoteSocketAddress.getAddress().getHostAddress(), remoteSocketAddress.getPort());
                logDebug("'%s' NEW: LOCAL %s ==> REMOTE %s (ORIG %s)", appName, localName, remoteName, origTargetName);
            } else {
                logDebug("'%s' NEW: LOCAL %s ==> TARGET %s", appName, localName, remoteName);
            }

            // A null return means protect or connect failed, and that failure has already been
            // logged and counted.
            remoteSocket = establishRemoteConnection(remoteSocketAddress);
            boolean validConnecton;
            if (remoteSocket == null) {
                logWarning("Failed connecting to remote %s (target %s, app '%s')", remoteName, origTargetName, appName);
                // It has already been logged within establishRemoteConnection()
                safeClose(localSocket);
            } else {
                logDebug("Remote connection established");
                validConnecton = true;

                try {
                    // Both channels must be non-blocking before pump registers them with a
                    // Selector; registering a blocking channel throws.
                    localSocket.configureBlocking(false);
                    remoteSocket.configureBlocking(false);
                } catch (ClosedChannelException e) {
                    logWarning("Channel close when configured to non-blocking.");
                    validConnecton = false;
                }

                // Bytes the handler read during onNewConnection are written first, so they reach
                // the remote before anything pump reads later.
                if (validConnecton && dataBuffer.hasRemaining()) {
                    // XXX: If the application sends data immediately after the connection is established, then this
                    // data is stored in the dataBuffer
                    // Flush it to the destination:
                    validConnecton = handleNewData(Direction.OUTGOING, remoteName, remoteSocket, dataBuffer);
                    ((Buffer) dataBuffer).clear();

                    // Closure is checked again after the flush, so a side that closed during it
                    // skips pump and goes straight to cleanup.
                    if (!localSocket.isOpen()) {
                        logDebug("[%s] CLOSED", localName);
                        validConnecton = false;
                    }

                    if (!remoteSocket.isOpen()) {
                        logDebug("[%s] CLOSED", remoteName);
                        validConnecton = false;
                    }

                }

                if (validConnecton) {
                    pump(localSocket, remoteSocket);
                }

                // Both channels are closed here however pump ended, because pump itself closes
                // only the selector.
                logDebug("Closing Session..");
                safeClose(localSocket);
                safeClose(remoteSocket);

                dataBuffer = null;
                tcpProxySessionHandler = null;

                logDebug("Done!");
            }
        } catch(Exception e) {
            logWarning("Exception caught from session! remote='%s', app='%s'", remoteName, appName);
            logException(e);
            safeClose(localSocket);
            safeClose(remoteSocket);
        }
    }

    /**
     * Returns a connected, still blocking channel, or null on any failure; every exception is
     * caught, logged and counted, so none reaches run.
     */
    private SocketChannel establishRemoteConnection(InetSocketAddress remoteSocketAddress) {
        SocketChannel remoteSocket = null;
        try {
            remoteSocket = SocketChannel.open();

            // DON'T PROTECT THE LOOPBACK INTERFACE!
            if (remoteSocketAddress.getAddress().equals(InetAddress.getLocalHost()) ||
                    LocalVpnService.getInstance().protect(remoteSocket.socket())) {
                remoteSocket.socket().setKeepAlive(true);
                remoteSocket.socket().setReuseAddress(true);

                try {
                    logDebug("Connecting to %s:%s", remoteSocketAddress.getHostName(), remoteSocketAddress.getPort());
                    // Rethrow IOExceptions, and wrap other throwables caused by an IOException so the
                    // catch below handles them; anything else is ignored here.
                    try {
                        // The channel is still blocking here, so connect returns only once it has
                        // connected or thrown.
                        remoteSocket.connect(remoteSocketAddress);
                    } catch (Throwable throwable) {
                        // IOExceptions are rethrown, and other throwables with an IOException
                        // cause are wrapped, so both reach the catch below; any other throwable is
                        // swallowed and left to finishConnect.
                        Throwables.propagateIfInstanceOf(throwable, IOException.class);
                        if (throwable.getCause() instanceof IOException) {
                            throw new IOException(throwable);
                        }
                    }
                    if (!remoteSocket.finishConnect()) {
                        throw new ConnectException(String.format("Failed establishing connection to %s", remoteName));
                    }
                } catch (IOException e) {
                    logWarning("Failed establishing connection to %s (app='%s', exception=%s)", remoteName, appName, e.getMessage());
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION);

                    String message = e.getMessage();
                    // An EMFILE message switches to a descriptor-count report in place of the
                    // plain error log.
                    if (message != null && message.contains("EMFILE")) {
                        handleTooManyOpenFilesException(e);
                    } else {
                        log.e(e);
                    }

                    remoteSocket.close();
                    remoteSocket = null;
                }
            } else {
                remoteSocket.close();
                logWarning("Protect failed for remote %s", remoteName);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_PROTECT_FAILED);
                remoteSocket = null;
            }
        } catch (Exception e) {
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION);
            ErrorStorage.addSample(ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION, e);
            safeClose(remoteSocket);
            remoteSocket = null;
        }

        return remoteSocket;
    }

    /**
     * Runs until either side ends, an error occurs, or the session stays idle. Each select waits
     * up to 10000 ms, so 90 timeouts in a row, about 900 seconds with nothing readable, raise
     * IdleSessionTimeoutException; any selected key resets the counter.
     */
    private void pump(SocketChannel localSocket, SocketChannel remoteSocket) {
        int timeoutCounter = 0;
        final int timeoutThreshold = 90;

        Selector ioSelector = null;

        try {
            ioSelector = Selector.open();
            SelectionKey localKey = localSocket.register(ioSelector, SelectionKey.OP_READ, null);
            SelectionKey remoteKey = remoteSocket.register(ioSelector, SelectionKey.OP_READ, null);

            boolean validSession = true;
            while (validSession) {
                final int timeout = 10000; // timeout in milliseconds
                int selectResult = ioSelector.select(timeout);

                if (selectResult == 0) {
                    // A closed channel can leave select returning 0; throwing
                    // ClosedChannelException routes this to the silent end-of-session catch.
                    if (!localSocket.isOpen() || !remoteSocket.isOpen()) {
                        throw new ClosedChannelException();
                    }

                    timeoutCounter++;
                    logDebug("Select timed out %d times", timeoutCounter);
                    if (timeoutCounter >= timeoutThreshold) {
                        throw new IdleSessionTimeoutException(String.format("Connection between %s and %s has timed-out!", localName, remoteName));
                    }

                    continue;
                }

                timeoutCounter = 0;
                Set<SelectionKey> selectedKeySet = ioSelector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeySet.iterator();

                // validSession is tested per key, so once one direction ends, keys still in the
                // set are not handled.
                while (validSession && keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();

                    if (key == localKey && key.isReadable()) {
                        validSession = pumpBulk(Direction.OUTGOING, localSocket, localName, remoteSocket, remoteName);
                    } else if (key == remoteKey && key.isReadable()) {
                        validSession = pumpBulk(Direction.INCOMING, remoteSocket, remoteName, localSocket, localName);
                    } else {
                        logWarning("Unhandled key: isLocal=%s, isRemote=%s, isValid=%s, isReadable=%s",
                                key == localKey, key == remoteKey, key.isValid(), key.isReadable());
                    }
                    // Keys must be removed by hand, or the selected-key set keeps them and they
                    // are handled again after the next select.
                    keyIterator.remove();
                }
            }
        } catch (ClosedChannelException e) {
            // These happen every time a TCP session ends - this is normal behaviour
            // So we can't write warnings here
        } catch (IdleSessionTimeoutException e) {
            logWarning("Sockets aren't responding for too long, closing sessions (app='%s', remote='%s')", appName, remoteName);
            log.e(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_IDLE_TIMEOUT);
        } catch (Exception e) {
            logWarning("Exception caught from connection pump! (app='%s', remote='%s')", appName, remoteName);
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION);
        } finally {
            // Only the selector is closed here; the sockets are left open for run to close.
            try {
                if (!localSocket.isOpen()) {
                    logDebug("[%s] CLOSED", localName);
                }

                if (!remoteSocket.isOpen()) {
                    logDebug("[%s] CLOSED", remoteName);
                }

                if (ioSelector != null) {
                    ioSelector.close();
                }
            } catch (IOException e) {
                logWarning("Couldn't close the session!");
                logException(e);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_SOCKET_CLOSE_FAILED);
            }
        }
    }

    /**
     * Drains srcSocket in BUFFER_SIZE chunks and forwards each one, returning false to end the
     * session. With 20000 bytes waiting: 8092 fills the buffer and is sent, another 8092 is sent,
     * 3816 is read without filling it, then a read of 0 flushes those 3816; the next read of 0
     * finds the buffer empty and breaks.
     */
    private boolean pumpBulk(Direction pumpDirection,
                             SocketChannel srcSocket,
                             String srcHost,
                             SocketChannel dstSocket,
                             String dstHost) {
        boolean validConnection = true;
        int bytesRead;

        ((Buffer) dataBuffer).clear();

        try {
            do {
                bytesRead = srcSocket.read(dataBuffer);

                // A full buffer, a read of 0 (nothing more waiting) or -1 (end of stream) triggers
                // a flush of whatever has been collected.
                if (bytesRead <= 0 || !dataBuffer.hasRemaining()) {
                    ((Buffer) dataBuffer).flip();

                    // An empty buffer after flip means nothing is left to forward, which is the
                    // normal way out of the loop.
                    if (!dataBuffer.hasRemaining()) {
                        break;
                    }

                    logDebug("[%s] ==> READ bytes=%d", srcHost, dataBuffer.remaining());
                    validConnection = handleNewData(pumpDirection, dstHost, dstSocket, dataBuffer);
                    ((Buffer) dataBuffer).clear();
                }
            } while (validConnection);

            // A read of -1 means the source has finished sending, so this direction and the
            // session end even if the last write succeeded.
            if (bytesRead < 0 || !srcSocket.isOpen()) {
                logDebug("[%s] CLOSED", srcHost);
                validConnection = false;
            }
        } catch (SocketException e) {
            logWarning("SocketException occurred during pump read (may be normal behavior): %s [remote=%s, app='%s']",
                    e.getMessage(), srcHost, appName);
            validConnection = false;
            log.e(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_BULK_PUMP_SOCKET_EXCEPTION);
        } catch (Exception e) {
            logWarning("Exception occurred during pump read: %s [remote=%s, app='%s']", e.getMessage(), srcHost, appName);
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_BULK_PUMP_EXCEPTION);
            ErrorStorage.addSample(ErrorStorage.ErrorType.TCP_SESSION_BULK_PUMP_EXCEPTION, e);
            validConnection = false;
        }

        return validConnection;
    }

    /**
     * Writes one chunk to dstSocket, first passing it through the listener's hook for its
     * direction; a hook may return a different buffer, which is written from its position to its
     * limit. Returns false when the destination closes, fails, stalls or the thread is
     * interrupted.
     */
    private boolean handleNewData(TcpProxySessionRunnable.Direction direction,
                                  String dstHost,
                                  SocketChannel dstSocket,
                                  ByteBuffer dataBuffer) {
        boolean validConnection = true;
        ByteBuffer dataBufferToWrite = dataBuffer;

        if (tcpProxySessionHandler.shouldCallBulkHooks()) {
            if (direction == Direction.OUTGOING) {
                dataBufferToWrite = tcpProxySessionHandler.onOutgoingBulk(dataBufferToWrite);
            } else if (direction == Direction.INCOMING) {
                dataBufferToWrite = tcpProxySessionHandler.onIncomingBulk(dataBufferToWrite);
            }
        }

        try {
            logBuffer(dataBufferToWrite, direction == Direction.INCOMING ? incomingDumpFile : outgoingDumpFile);

            int numberOfEmptyWrites = 0;
            while (validConnection && dataBufferToWrite.hasRemaining()) {
                int count = dstSocket.write(dataBufferToWrite);

                logDebug("[%s] <== WROTE bytes=%d", dstHost, count);
                // A non-blocking write returns 0 while the socket's send buffer is full; a
                // positive count resets the run of empty writes and retries at once.
                if (count <= 0) {
                    ++numberOfEmptyWrites;
                } else {
                    numberOfEmptyWrites = 0;
                    continue;
                }

                // Every third empty write in a row sleeps 500 ms; the 101st throws. That means 33
                // sleeps, about 16.5 seconds, before a stuck destination ends the session.
                if (numberOfEmptyWrites > 100) {
                    throw new TooManyEmptyWritesException(String.format("dstSocket [%s] is stuck on empty writes!", dstHost));
                } else if ((numberOfEmptyWrites % 3) == 0) {
                    try {
                        logWarning("Sleeping after %d empty writes (app='%s')", numberOfEmptyWrites, appName);
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        validConnection = false;
                        break;
                    }
                }
            }
        } catch (ClosedChannelException e) {
            logDebug("[%s] CLOSED", dstHost);
            validConnection = false;
        } catch (TooManyEmptyWritesException e) {
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_TOO_MANY_EMPTY_WRITES);
            validConnection = false;
        } catch (SocketException e) {
            logWarning("SocketException occurred during write (may be normal behavior): %s [dst=%s, app='%s']",
                    e.getMessage(), dstHost, appName);
            validConnection = false;
            log.e(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_HANDLE_SOCKET_EXCEPTION);
        } catch (Exception e) {
            logWarning("Exception occurred during write: %s [dst=%s, app='%s']", e.getMessage(), dstHost, appName);
            logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_HANDLE_EXCEPTION);
            ErrorStorage.addSample(ErrorStorage.ErrorType.TCP_SESSION_HANDLE_EXCEPTION, e);
            validConnection = false;
        }

        // Callers clear the buffer after this returns, so any bytes still unwritten are not
        // retried.
        if (dataBufferToWrite.hasRemaining()) {
            logWarning("Didn't write all the data to the socket (%s). Remaining=%d  [app='%s']", dstHost, dataBufferToWrite.remaining(), appName);
        }

        return validConnection;
    }


    /**
     * Runs ls on this process's /proc fd directory and counts its output lines, one per open
     * descriptor, then reports that count with the EMFILE exception; the child process is
     * destroyed in every case.
     */
    private void handleTooManyOpenFilesException(IOException emfileException) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(String.format("ls /proc/%d/fd", android.os.Process.myPid()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int count = 0;
            while (reader.readLine()!=null) {
                count++;
            }
            reader.close();
            ExceptionLogger.logException(emfileException, String.format(
                    "app='%s', target='%s', files=%d",
                    appName, remoteName, count));
        } catch (Exception e) {
            logException(e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Accepts a null channel, so cleanup paths can call it before a remote channel exists.
     */
    private void safeClose(SocketChannel socket) {
        if (socket != null && socket.socket() != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logWarning("Failed closing socket '%s'!", socket.socket().getInetAddress());
                logException(e);
            }
        }
    }

    /**
     * Every message gets the session prefix, for example "[TCP SESSION 51234]: ".
     */
    private void logDebug(String format, Object... args) {
        log.dfmt(debugPrefix + format, args);
    }

    private void logWarning(String format, Object... args) {
        log.wfmt(debugPrefix + format, args);
    }

    private void logException(Exception e) {
        ExceptionLogger.logException(e, getExceptionExtraDetails());
    }

    /**
     * Uses remoteName, which names the redirected address once the handler has chosen one.
     */
    private String getExceptionExtraDetails() {
        return String.format("app='%s', target='%s'", appName, remoteName);
    }

    private void logBuffer(ByteBuffer buffer, String filePath) {
        if (Logger.SHOULD_DUMP_NETWORK_LOGS) {
        }
    }

    /**
     * OUTGOING is data read from the app's local socket and sent to the remote; INCOMING is the
     * reverse. It picks the bulk hook and the dump path.
     */
    public enum Direction {
        OUTGOING,
        INCOMING
    }

    /**
     * Thrown from the write loop in handleNewData and caught there ahead of the broader
     * SocketException and Exception handlers.
     */
    private class TooManyEmptyWritesException extends IOException {
        public TooManyEmptyWritesException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by pump on idle timeout and caught in pump to log it and count
     * TCP_SESSION_IDLE_TIMEOUT.
     */
    public class IdleSessionTimeoutException extends IOException {
        public IdleSessionTimeoutException(String message) {
            super(message);
        }
    }
}
