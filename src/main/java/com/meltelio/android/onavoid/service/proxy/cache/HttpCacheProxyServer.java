/*
 * Holds an HTTP message's start line and headers, keeping headers in insertion order, with static
 * helpers for case-insensitive header lookup and lenient Content-Length parsing. The base setters
 * always return true, and HttpRequest overrides them to validate the start line and pick out
 * fields.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import android.content.Context;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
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

/**
 * Accepts local connections and runs each one as an HttpCacheProxySessionRunnable on a cached
 * thread pool, sharing one SystemRepository and one HttpCache. Accepted channels are tracked
 * through weak references, which are counted, pruned and closed on termination. run retries
 * acceptLoop after failures and rebinds the listener if it closed while still meant to run.
 * shutDown clears keepRunning and closes the listener. The accept call blocked in acceptLoop then
 * fails with ClosedChannelException, acceptLoop returns, and run closes the sessions.
 */
public class HttpCacheProxyServer extends Thread {
	public final static int LISTEN_PORT = 6669;
	private static final LogInterface log = Logger.NORMAL_LOG;
	/**
	 * Written by shutDown on another thread and read by the accept thread.
	 */
	private volatile boolean keepRunning;
	private ServerSocketChannel serverSocketChannel;
	private ExecutorService sessionsThreadPool;
	/**
	 * Weak references let channels that are no longer referenced be collected. The set is used to
	 * count, prune and close sessions.
	 */
	private Set<WeakReference<SocketChannel>> connections;
	private long lastGarbageCollection;
	private HttpCache httpProxyCache;
	private final SystemRepository systemRepository;

	public HttpCacheProxyServer(Context ctx) throws IOException {
		log.i("Initialized HTTP cache");
		this.systemRepository = SystemRepository.getInstance();
		this.sessionsThreadPool = Executors.newCachedThreadPool();
		this.connections = new HashSet<WeakReference<SocketChannel>>();
		this.lastGarbageCollection = new Date().getTime();
		this.httpProxyCache = HttpCacheFactory.getDefault(ctx);

		// Binding in the constructor makes a port that cannot be bound fail construction with the
		// IOException, after the half-open channel is closed.
		try {
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.socket().bind(new InetSocketAddress("127.0.0.1", LISTEN_PORT));
		} catch (IOException e) {
			log.dfmt("Couldn't bind HTTP cache port, exception=%s", e);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_BIND_FAILED);
			safeCloseServerSocket();
			throw e;
		}
		keepRunning = true;
	}

	/**
	 * Releases the listener and sessions if the object is collected.
	 */
	public void finalize() {
		safeCloseServerSocket();
		terminateSessions();
	}

	public void run() {
		try {
			int critical = 0;
			log.i("Started, waiting for HTTP cache connections");
			// Each exception from acceptLoop costs one retry after a 3000 ms sleep. For example,
			// the first failure sets critical to 1 and retries. The twentieth failure ends the
			// loop and falls through to termination, and a normal return from acceptLoop breaks
			// out at once.
			while (critical < 20) try {
				acceptLoop();
				break;
			} catch (Exception ioe) {
				critical++;

				if (critical < 20) {
					log.wfmt("Exception caught from acceptLoop. Will try sleeping and retrying (critical=%d)", critical);
					Thread.sleep(3000);

					// The listener is reopened only if it closed while the server should still
					// run. After shutDown, keepRunning is false and no rebind happens.
					if (keepRunning == true && serverSocketChannel.isOpen() == false) {
						ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_REOPEN);
						serverSocketChannel = ServerSocketChannel.open();
						serverSocketChannel.socket().bind(new InetSocketAddress("127.0.0.1", LISTEN_PORT));
					}
				}
				else {
					log.w("Got too many exceptions. Going down!");
					ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_TOO_MANY_EXCEPTIONS);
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
		log.i("Signalling HttpCacheProxyServer to stop..");
		keepRunning = false;
		// Closing the channel unblocks the pending accept.
		safeCloseServerSocket();
	}

	private void acceptLoop() throws IOException {
		SocketChannel connectionSocketChannel;
		// Local to each acceptLoop call, so every retry from run starts counting again at zero.
		int dropped = 0;

		while (keepRunning == true) {
			try {
				connectionSocketChannel = serverSocketChannel.accept();
				log.d("Got connection.");
			}
			catch (ClosedChannelException ce) {
				log.ifmt("Closed exception=%s", ce);

				// Distinguishes the expected close from shutDown from an unexpected one, which is
				// rethrown so run counts it as a failure.
				if (keepRunning == false && serverSocketChannel.isOpen() == false) {
					log.i("ServerSocket has closed");
					return;
				}
				else {
					ExceptionLogger.logException(ce);
					ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_ACCEPT_UNEXPECTED_CLOSE);
					throw ce;
				}
			}
			catch (IOException ex) {
				log.e(ex);
				ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_ACCEPT_FAILED);
				throw ex;
			}

			log.dfmt("New Connection received from %d. Starting session thread..", connectionSocketChannel.socket().getPort());

			try {
				Socket connectionSocket = connectionSocketChannel.socket();
				connectionSocket.setKeepAlive(true);
				connectionSocket.setReuseAddress(true);
				connectionSocket.setReceiveBufferSize(8192);

				WeakReference<SocketChannel> localConnectionWeakReference = new WeakReference<SocketChannel>(connectionSocketChannel);
				// The channel is registered before the session is submitted, so terminateSessions
				// can close it.
				connections.add(localConnectionWeakReference);
				sessionsThreadPool.execute(new HttpCacheProxySessionRunnable(systemRepository, httpProxyCache, connectionSocketChannel));

				// The count walks the whole set, so it is computed only when debug output is
				// enabled.
				if (log.shouldLog(android.util.Log.DEBUG)) {
					log.dfmt("Number of open connections: %d", getOpenConnectionsCount());
				}
			} catch (Exception e) {
				dropped++;
				log.wfmt("SessionThread creation has FAILED. Will Drop the connection (No. %d)!", dropped);
				try {
					connectionSocketChannel.close();
				} catch (IOException closeException) {
					log.e(closeException);
				}
				ExceptionLogger.logException(e);
				ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_SESSION_START_FAILED);

				// The 51st failed session start ends this acceptLoop call with an IOException,
				// which run counts as one failure.
				if (dropped > 50) {
					throw new IOException("Too many dropped connections!");
				}
			}

			long now = new Date().getTime();
			// Prunes whenever more than 60000 ms have passed since lastGarbageCollection.
			if (now - lastGarbageCollection > 60000) {
				collectGarbage();
			}
		}
	}

	private void safeCloseServerSocket() {
		try {
			if (serverSocketChannel != null) {
				serverSocketChannel.close();
			}
		} catch (IOException ioe) {
			log.w("Failed closing the ServerSocket!");
			ExceptionLogger.logException(ioe);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_SOCKET_CLOSE_FAILED);
		}
	}

	/**
	 * Counts channels that are still referenced and open. It returns -1 if iteration throws, for
	 * example when the set changes during the walk.
	 */
	private int getOpenConnectionsCount() {
		int count = 0;

		try {
			if (connections != null) {
				for (WeakReference<SocketChannel> wr : connections) {
					SocketChannel connection = wr.get();

					if (connection != null && connection.isOpen()) {
						count++;
					}
				}
			}
		} catch (Exception ex) {
			count = -1;
		}

		return count;
	}

	/**
	 * Closes every channel still referenced, then shuts the pool down. It returns false if the
	 * sessions do not all finish within 20000 ms, in which case they are interrupted with
	 * shutdownNow, or if the wait itself is interrupted.
	 */
	private boolean terminateSessions() {
		try {
			int closed = 0;
			if (connections != null) {
				for (WeakReference<SocketChannel> wr : connections) {
					SocketChannel connectionToClose = wr.get();

					if (connectionToClose != null) {
						try {
							connectionToClose.close();
						}
						catch (IOException ioe) {
							int sessionID = 0;

							if (connectionToClose != null && connectionToClose.socket() != null) {
								sessionID = connectionToClose.socket().getLocalPort();
							}

							log.wfmt("Exception occured when tried to close session Thread [%d]", sessionID);
							ExceptionLogger.logException(ioe);
							ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_SOCKET_CLOSE_FAILED);
						}
						// The count includes channels whose close threw.
						closed++;
					}
				}
			}

			log.ifmt("Closed %d local connections", closed);

			if (sessionsThreadPool != null)
			{
				sessionsThreadPool.shutdown();
				if (sessionsThreadPool.awaitTermination(20000, TimeUnit.MILLISECONDS) == false) {
					log.w("Terminated before all sessions have exited (any stuck threads left..?). Closing them brutally!");

					List<Runnable> neverRun = sessionsThreadPool.shutdownNow();

					log.wfmt("Successful session threads shutdown. %d sessions never executed.", neverRun.size());
					return false;
				}
			}
		} catch (InterruptedException ie) {
			log.w("Failed terminating existing sessions!");
			ExceptionLogger.logException(ie);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_TERMINATE_FAILED);
			return false;
		}
		return true;
	}
	
	/**
	 * Drops entries whose channel was collected or closed. Removal goes through the iterator so
	 * the set is not modified during iteration.
	 */
	private void collectGarbage() {
		Iterator<WeakReference<SocketChannel>> i = connections.iterator();
		log.d("Collecting garbage...");

		while (i.hasNext()) {
			WeakReference<SocketChannel> wr = i.next();
			SocketChannel localConnection = wr.get();

			if (localConnection == null || localConnection.isOpen() == false) {
				i.remove();
			}
		}
	}
}
