/*
 * Local TCP server thread that accepts connections on port 1337 and hands each one to a
 * TcpProxySessionRunnable on a cached thread pool, after tagging it with the app name found by
 * AppIdentifier. run retries the accept loop after failures, reopening the listening channel when
 * needed, and gives up after 20. shutDown clears keepRunning and closes the channel to unblock
 * accept. Accepted channels are tracked through weak references so terminateSessions can close
 * them on shutdown and collectGarbage can prune dead ones; failures are counted in ErrorStorage by
 * type.
 */
package com.meltelio.android.onavoid.service.proxy;

import android.content.Context;
import android.util.Log;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.proxy.identify.AppIdentifier;
import com.meltelio.android.onavoid.service.vpn.ErrorStorage;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TcpProxyServer extends Thread {
    private static final LogInterface log = Logger.WARNINGS_LOG;
    /**
     * Volatile because shutDown writes it from another thread while the accept loop reads it.
     */
    private volatile boolean keepRunning;
    private SystemRepository systemRepository;
    private ServerSocketChannel serverSocketChannel;
    private ExecutorService sessionsThreadPool;
    /**
     * Weak references let channels be reclaimed once nothing else holds them; cleared or closed
     * entries are pruned by collectGarbage.
     */
    private Set<WeakReference<SocketChannel>> connections;
    /**
     * Time of the last prune; it is checked only after an accept.
     */
    private long lastGarbageCollection;
    private AppIdentifier appIdentifier;

    public TcpProxyServer(Context context) throws IOException {
        this.systemRepository = SystemRepository.getInstance();
        this.sessionsThreadPool = Executors.newCachedThreadPool();
        this.connections = new HashSet<WeakReference<SocketChannel>>();
        this.lastGarbageCollection = new Date().getTime();
        this.appIdentifier = new AppIdentifier(context);

        try {
            this.serverSocketChannel = ServerSocketChannel.open();
            // An InetSocketAddress built from a port alone binds the wildcard address, meaning all
            // local interfaces.
            this.serverSocketChannel.socket().bind(new InetSocketAddress(1337));
        } catch (IOException e) {
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_BIND_FAILED);
            // On bind failure the channel and pool are released before rethrowing, so no
            // half-built server is left and keepRunning stays false.
            safeCloseServerSocket();
            this.sessionsThreadPool.shutdown();
            throw e;
        }
        this.keepRunning = true;
    }

    @Override
    public void finalize() {
        // Runs if the object is finalized, releasing the socket and sessions even when shutDown
        // was never called.
        safeCloseServerSocket();
        terminateSessions();
    }

    @Override
    public void run() {
        try {
            int criticalExceptionsCount = 0;

            log.i("Started, waiting for connections");
            // Example: the 20th exception raises the count to 20, logs that the server is going
            // down and ends the loop, falling through to the same cleanup as a normal stop.
            while (criticalExceptionsCount < 20) {
                try {
                    acceptLoop();
                    // acceptLoop returns normally only when keepRunning is false or the channel
                    // was closed by shutdown.
                    break; // normal break
                } catch (Exception e) {
                    criticalExceptionsCount++;

                    if (criticalExceptionsCount < 20) {
                        log.wfmt("Exception caught from acceptLoop. Will try sleeping and retrying (critical=%d)",
                                criticalExceptionsCount);
                        Thread.sleep(3000);

                        // just reset the accept socket...
                        if (keepRunning && !serverSocketChannel.isOpen()) {
                            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_REOPEN);
                            this.serverSocketChannel = ServerSocketChannel.open();
                            this.serverSocketChannel.socket().bind(new InetSocketAddress(1337));
                        }
                    } else {
                        log.w("Got too many exceptions. Going down!");
                        ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_TOO_MANY_EXCEPTIONS);
                    }
                }
            }

            log.i("Signaled to stop. Starting graceful termination...");
            safeCloseServerSocket();
            terminateSessions();

            log.i("Done. Thread exiting");
        } catch (Exception e) {
            log.i("Critical Exception Caught! Going down!");
            ExceptionLogger.logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_CRITICAL_EXCEPTION);
            safeCloseServerSocket();
            terminateSessions();
        }
    }

    public void shutDown() {
        log.i("Signalling TcpProxyServer to stop..");
        this.keepRunning = false;

        // Closing the channel makes a blocked accept() throw ClosedChannelException
        // (AsynchronousCloseException is a subclass), which acceptLoop treats as a normal exit.
        safeCloseServerSocket();
    }

    private void acceptLoop() throws IOException {
        // Local, so the drop count starts over each time run retries this loop.
        int droppedSessionsCount = 0;
        while (this.keepRunning) {
            SocketChannel connectionSocketChannel;
            try {
                connectionSocketChannel = this.serverSocketChannel.accept();
            } catch (ClosedChannelException e) {
                // A close is expected only after shutDown; if the server should still run or the
                // channel is still open, the close is counted and rethrown so run can retry.
                if (this.keepRunning || this.serverSocketChannel.isOpen()) {
                    ExceptionLogger.logException(e);
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_ACCEPT_UNEXPECTED_CLOSE);
                    throw e;
                }
                log.i("ServerSocket has closed");
                break;
            } catch (IOException e) {
                ExceptionLogger.logException(e);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_ACCEPT_FAILED);
                throw e;
            }

            log.dfmt("New Connection received from %d. Starting session thread..", connectionSocketChannel.socket().getPort());
            try {
                Socket localSocket = connectionSocketChannel.socket();
                // Options are set before the channel is handed to a session thread; the receive
                // buffer is 8192 bytes.
                localSocket.setKeepAlive(true);
                localSocket.setReuseAddress(true);
                localSocket.setReceiveBufferSize(8192);

                // The app is identified before dispatch so each session knows it; identification
                // failures fall back to "unknown" instead of dropping the connection.
                String appName = getSocketApp(localSocket);

                // Registered before execute so terminateSessions can close the channel even if its
                // session has not started yet.
                this.connections.add(new WeakReference<SocketChannel>(connectionSocketChannel));

                sessionsThreadPool.execute(new TcpProxySessionRunnable(this.systemRepository, connectionSocketChannel, appName));
                // Counting walks every tracked entry, so it is done only when debug logging is on.
                if (log.shouldLog(Log.DEBUG)) {
                    log.ifmt("Number of open connections: %d", getOpenConnectionsCount());
                }
            } catch (Exception e) {
                droppedSessionsCount++;

                log.wfmt("SessionThread creation has FAILED. Will Drop the connection (No. %d)!", droppedSessionsCount);
                try {
                    // The accepted channel is closed here because no session will own it.
                    connectionSocketChannel.close();
                } catch (IOException closeException) {
                    log.e(closeException);
                }
                ExceptionLogger.logException(e);
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_SESSION_START_FAILED);

                // We don't support many dropped sessions...
                if (droppedSessionsCount > 50) {
                    throw new IOException("Too many dropped connections!");
                }
            }

            long currentTime = new Date().getTime();
            // Pruning runs at most once per 60 seconds and only when a connection arrives, so an
            // idle server keeps stale entries until the next accept.
            if (currentTime - lastGarbageCollection > 60000) {
                collectGarbage();
                lastGarbageCollection = currentTime;
            }
        }
    }

    private String getSocketApp(Socket localSocket) {
        String appName;
        try {
            appName = this.appIdentifier.identifyBySocket(localSocket);
        } catch (Exception ex) {
            log.e(ex);
            log.w("Failed identifying the app, using default");
            appName = "unknown";
        }

        return appName;
    }

    private void safeCloseServerSocket() {
        try {
            if (this.serverSocketChannel != null) {
                this.serverSocketChannel.close();
            }
        } catch (IOException e) {
            log.w("Failed closing the ServerSocket!");
            ExceptionLogger.logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_SOCKET_CLOSE_FAILED);
        }
    }

    private int getOpenConnectionsCount() {
        int count;
        try {
            count = 0;
            if (this.connections != null) {
                for (WeakReference<SocketChannel> wRef : this.connections) {
                    SocketChannel conn = wRef.get();
                    if (conn != null) {
                        if (conn.isOpen()) {
                            count++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while iterating, such as a concurrent change to the set, is reported as
            // -1.
            count = -1;
        }

        return count;
    }

    private boolean terminateSessions() {
        boolean success = false;

        try {
            // gracefully close all existing connections
            int closedCount = 0;

            if (this.connections != null) {
                // Channels are closed first so session threads blocked on them fail and end before
                // the pool wait below.
                for (WeakReference<SocketChannel> wRef : this.connections) {
                    SocketChannel conn = wRef.get();
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (IOException iex) {
                            int sessionID = 0;
                            // The log identifies the session by its local port, or 0 if no socket
                            // is available.
                            if(conn != null && conn.socket() != null) sessionID = conn.socket().getLocalPort();
                            log.wfmt("Exception occured when tried to close session Thread [%d]", sessionID);
                            ExceptionLogger.logException(iex);
                            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_SOCKET_CLOSE_FAILED);
                        }
                        // Counts each close attempt, including those that threw.
                        closedCount++;
                    }
                }
            }
            log.ifmt("Closed %d local connections", closedCount);

            if (this.sessionsThreadPool != null) {
                this.sessionsThreadPool.shutdown();
                // Waits up to 20 seconds; if sessions are still running, shutdownNow interrupts
                // them and the method reports false.
                if (!this.sessionsThreadPool.awaitTermination(20000, TimeUnit.MILLISECONDS)) {
                    log.w("Terminated before all sessions have exited (any stuck threads left..?). Closing them brutally!");
                    List<Runnable> notExecutedSessions = this.sessionsThreadPool.shutdownNow();
                    log.wfmt("Successful session threads shutdown. %d sessions never executed.", notExecutedSessions.size());
                    return success;
                }
            }
            // True only when the pool finished in time or was never created.
            success = true;
        } catch (InterruptedException ie) {
            log.w("Failed terminating existing sessions!");
            ExceptionLogger.logException(ie);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_TERMINATE_FAILED);
        }

        return success;
    }

    private void collectGarbage() {
        log.d("Collecting garbage...");
        Iterator<WeakReference<SocketChannel>> iterator = this.connections.iterator();
        while (iterator.hasNext()) {
            SocketChannel localConnection = iterator.next().get();
            // Removes cleared references and closed channels; iterator.remove avoids a
            // ConcurrentModificationException during the walk.
            if ((localConnection == null) || (!localConnection.isOpen())) {
                iterator.remove();
            }
        }
    }

}
