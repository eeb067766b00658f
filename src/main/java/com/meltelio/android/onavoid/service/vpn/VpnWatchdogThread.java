/*
 * Supervises the VPN's worker threads for one tunnel descriptor: it starts an error collector, a
 * TCP proxy, an HTTP cache proxy, the UDP handler and the tunnel packet handler, then checks them
 * once a second until terminate releases the latch. A dead tunnel handler causes a full shutdown
 * and restart of all five, while any other dead thread is replaced on its own. Each failure is
 * counted in a ten-second window, and more than five within it end the watch. After the watch
 * ends, every thread is shut down and the descriptor is closed.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.proxy.TcpProxyServer;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCacheProxyServer;

import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The VPN Watchdog. Controls the inner threads, starts them, check their status and restarts upon failure
 */
public class VpnWatchdogThread extends Thread
{

	private static final LogInterface log = Logger.NORMAL_LOG;
	private Context context;
    private ParcelFileDescriptor fd;
    private TunPacketHandler tunPacketHandler;
    private UdpHookHandler udpHookHandler;
    private TcpProxyServer tcpProxyServer;
    private HttpCacheProxyServer httpCacheProxyServer;
    private ErrorCollectorThread errorCollector;
    /**
     * Counted down only by terminate; run aborts at once if the count is already zero.
     */
    private CountDownLatch stopSignal;    
    /**
     * Volatile because other threads read it through isUP() while run writes it; true only while
     * the check loop runs.
     */
    private volatile boolean isUP; 
    
    /**
     * Failures counted since errorsTimingStart; run resets both, and onFailedCheck resets them
     * once the window has passed.
     */
    private int errorsCount;
    private Date errorsTimingStart; // Start of the current error-counting window
    
    public VpnWatchdogThread(Context context, ParcelFileDescriptor fd)
    {
    	this.context = context;
        this.fd = fd;
        isUP = false;
        stopSignal = new CountDownLatch(1);		
    }
    
    @Override
    public void finalize()
    {
    	// Covers the case where run never reached closeFD, for example when the thread was never
    	// started.
    	if (fd != null)
    	{
    		log.w("Tunnel FD wasn't closed on finalize.. Will close it now");
    		closeFD();
    	}
    }
    
    @Override
    public void run()
    {
    	try
    	{
	    	// A zero count means terminate was already called, so there is nothing to watch.
	    	if (stopSignal.getCount() <= 0)
	    	{
	    		log.w("VpnWatchdogThread already ran! Aborting..");
	    		return;
	    	}
	
	    	errorsCount = 0;
	    	errorsTimingStart = new Date();
	    	
	        log.i("VpnWatchdogThread Starting..");
	        
        	// Shutdown and close follow both a failed start and the end of the loop, so a partly
        	// started set is stopped too; shutDownThreads skips fields that are still null.
        	if (startThreads())
        	{
                log.i("Threads are up. Beginning watch..");
                isUP = true;
                checkLoop();
        	}
        	else
        	{
        		log.w("Failed starting the threads! Aborting..");
        	}
            log.i("Shutting down all threads..");
        	shutDownThreads();
            log.i("Closing VPN");
            closeFD();        	
            log.i("Going down..");
    	}
    	finally
    	{
    		// Runs even if shutdown throws an unchecked exception, so isUP never stays true after
    		// run ends.
    		isUP = false;
    	}
    }
    
    public boolean isUP()
    {
    	return isUP;
    }
    
    /**
     * Tell the Watchdog to go down.
     */
    public void terminate()
    {
        // run notices within one poll interval, about one second, and then does the shutdown
        // itself.
        stopSignal.countDown();
    }
    
    /**
     * Each thread is stored in its field before the next is created, so if one constructor or
     * start throws, the earlier ones stay reachable for shutDownThreads to stop.
     */
    private boolean startThreads()
    {
        try
        {
            log.i("Starting Threads..");
            
            errorCollector = new ErrorCollectorThread(context);
            errorCollector.start();      
            
            tcpProxyServer = new TcpProxyServer(context);
            tcpProxyServer.start();

            httpCacheProxyServer = new HttpCacheProxyServer(context);
            httpCacheProxyServer.start();


            udpHookHandler = new UdpHookHandler(fd);
            udpHookHandler.start();

            tunPacketHandler = new TunPacketHandler(fd);
            tunPacketHandler.start();
            
            log.i("Threads are up!");
            return true;
        }
        catch (Exception e)
        {
            log.w("Failed Starting Threads! Aborting!");
            ExceptionLogger.logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_START_FAILED);
        	return false;
        }
    }
    
    private void checkLoop()
    {
        try 
        {
        	// await returns true once the latch reaches zero, ending the loop; otherwise it times
        	// out after 1000 ms and another check runs. An interrupt of this thread leaves through
        	// the InterruptedException handler.
        	while (stopSignal.await(1000L, TimeUnit.MILLISECONDS) == false)
        	{
        		try
        		{
        			checkThreads();
        		}
        		catch (TooManyChecksFailedException e)
        		{
        			// Rethrown past the generic handler so the outer catch ends the watch instead
        			// of counting it as one more failure.
        			throw e;
        		}
        		catch (Exception e)
        		{
        			log.wfmt("Unexpected Exception caught while checking threads!");
        			if (e != null && (e instanceof SocketException) && "UDP select failed".equals(e.getMessage()))
        			{
        				ExceptionLogger.logException(e);
        			}
        			else
        			{
        				ExceptionLogger.logException(e);
        			}
        			// Any other check exception, including a failed full restart, is counted
        			// through onFailedCheck, so repeated restart failures also end the loop.
        			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED, ThreadType.VPN_WATCHDOG_THREAD.ordinal());
        			onFailedCheck();
        		}
        	}   	          
        	log.i("Signaled to stop");
        } 
        catch (TooManyChecksFailedException e) 
        {
			ExceptionLogger.logException(e);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_MAX_ERRORS_EXCEEDED);
		}
        catch (InterruptedException e)
        {
			log.i("Signaled to stop");
		}
        catch (Exception e)
        {
        	log.w("Unexpected Exception caught, will terminate");
        	ExceptionLogger.logException(e);
        	ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_CRITICAL_EXCEPTION);
        }
        
    }
    
    /**
     * Extends IOException so checkThreads can declare it beside the restart IOException, while
     * checkLoop still catches it by its own type first.
     */
    private class TooManyChecksFailedException extends IOException
    {
		public TooManyChecksFailedException(String detailMessage) 
		{
			super(detailMessage);
		}	
    }
    
    /**
     * The tunnel handler is checked first because its death replaces all five references; the
     * other four are checked only while it is alive and are each replaced from the same fd or
     * context.
     */
    private void checkThreads() throws IOException, TooManyChecksFailedException
    {
    	
        if (!tunPacketHandler.isAlive())
        {
            log.w("TunPacketHandler has died!");
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED, ThreadType.TUN_PACKET_HANDLER_THREAD.ordinal());
            // If this pushes the count over the limit it throws before the restart, leaving the
            // threads for run's final shutdown.
            onFailedCheck();
            shutDownThreads();
            // The thrown IOException is caught in checkLoop and counted as one more failure.
            if (!startThreads())
            {
            	throw new IOException("Failed Starting Threads!");
            }
            log.w("Full Threads restart is done");
        }
        else
        {
            if (!udpHookHandler.isAlive())
            {
                log.w("UdpHookHandler has died! Restarting it...");
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED, ThreadType.UDP_HOOK_HANDLER_THREAD.ordinal());
                onFailedCheck();
                // Reuses the tunnel descriptor, which stays open until closeFD.
                udpHookHandler = new UdpHookHandler(fd);
                udpHookHandler.start();
                log.w("UdpHookHandler restart is done");
            }
            
            if (!tcpProxyServer.isAlive())
            {
                log.w("TcpProxyServer has died! Restarting it...");
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED, ThreadType.TCP_PROXY_SERVER_THREAD.ordinal());
                onFailedCheck();
                tcpProxyServer = new TcpProxyServer(context);
                tcpProxyServer.start();
                log.w("TcpProxyServer restart is done");
            }
            
            if (!httpCacheProxyServer.isAlive())
            {
                log.w("HttpCacheProxyServer has died! Restarting it...");
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED, ThreadType.HTTP_CACHE_PROXY_SERVER_THREAD.ordinal());
                onFailedCheck();
                httpCacheProxyServer = new HttpCacheProxyServer(context);
                httpCacheProxyServer.start();
                log.w("HttpCacheProxyServer restart is done");
            }
            
            if (!errorCollector.isAlive())
            {
                log.w("ErrorCollector has died! Restarting it...");
                ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED, ThreadType.ERROR_COLLECTOR_THREAD.ordinal());
                onFailedCheck();
                errorCollector = new ErrorCollectorThread(context);
                errorCollector.start();  
                log.w("ErrorCollector restart is done");
            }            
        }
    }

    /**
     * The two proxies and the UDP handler are all signalled first so they wind down together, then
     * each is joined for up to 20 seconds, interrupted if still alive, and its field cleared. The
     * tunnel handler and error collector are signalled just before their own join. With five
     * timeouts the worst case is 5 × 20 s = 100 s.
     */
    private void shutDownThreads()
    {
        log.i("Shutting down threads..");
        
        // No harm in trying
        if (tcpProxyServer != null)
        {
        	tcpProxyServer.shutDown();
        }
        if (httpCacheProxyServer != null)
        {
        	httpCacheProxyServer.shutDown();
        }
        if (udpHookHandler != null)
        {
        	udpHookHandler.terminate();
        }
        
        try
        {
        	if (tcpProxyServer != null)
        	{
            	log.i("Joining TcpProxyServer..");
            	tcpProxyServer.join(20000);
            	if (tcpProxyServer.isAlive())
            	{
            		log.w("Timeout Occured while waited for tcpProxyServer to terminate!");
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadType.TCP_PROXY_SERVER_THREAD.ordinal());
            		tcpProxyServer.interrupt();
            	}
            	// Cleared even after a timeout, so later null checks and the next startThreads
            	// treat the thread as gone.
            	tcpProxyServer = null;
        	}
        	
        	if (httpCacheProxyServer != null)
        	{
            	log.i("Joining HttpCacheProxyServer..");
            	httpCacheProxyServer.join(20000);
            	if (httpCacheProxyServer.isAlive())
            	{
            		log.w("Timeout Occured while waited for httpCacheProxyServer to terminate!");
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadType.HTTP_CACHE_PROXY_SERVER_THREAD.ordinal());
            		httpCacheProxyServer.interrupt();
            	}
            	httpCacheProxyServer = null;
        	}
        	
        	if (udpHookHandler != null)
        	{
                log.i("Joining UdpHookHandler..");
            	udpHookHandler.join(20000);
            	if (udpHookHandler.isAlive())
            	{
            		log.w("Timeout Occured while waited for udpHookHandler to terminate!");
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadType.UDP_HOOK_HANDLER_THREAD.ordinal());
            		udpHookHandler.interrupt();
            	}
            	udpHookHandler = null;
        	}
        	
        	if (tunPacketHandler != null)
        	{
                log.i("Terminating TunPacketHandler..");
        		tunPacketHandler.terminate();
        		tunPacketHandler.join(20000);
                if (tunPacketHandler.isAlive())
                {
            		log.w("Timeout Occured while waited for tunPacketHandler to terminate!");
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadType.TUN_PACKET_HANDLER_THREAD.ordinal());
            		tunPacketHandler.interrupt();
                }
                tunPacketHandler = null;
        	}
        	
        	if (errorCollector != null)
        	{
                log.i("Terminating ErrorCollectorThread..");
                errorCollector.terminate();
                errorCollector.join(20000);
                if (errorCollector.isAlive())
                {
            		log.w("Timeout Occured while waited for errorCollector to terminate!");
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadType.ERROR_COLLECTOR_THREAD.ordinal());
            		errorCollector.interrupt();
                }
                errorCollector = null;
        	}
        }
        catch (InterruptedException e)
        {
            // Fields already joined were set to null, so only threads not yet reached are
            // interrupted below.
            log.w("Uh-Oh! Interrupted while trying going down!");
            ExceptionLogger.logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadType.EMPTY.ordinal());
            log.w("Interrupting all alive threads..");
        	if (tcpProxyServer != null && tcpProxyServer.isAlive())
        	{
        		tcpProxyServer.interrupt();
        	}
        	if (httpCacheProxyServer != null && httpCacheProxyServer.isAlive())
        	{
        		httpCacheProxyServer.interrupt();
        	}
        	if (udpHookHandler != null && udpHookHandler.isAlive())
        	{
        		udpHookHandler.interrupt();
        	}
            if (tunPacketHandler != null && tunPacketHandler.isAlive())
            {
            	tunPacketHandler.interrupt();
            }
            if (errorCollector != null && errorCollector.isAlive())
            {
            	errorCollector.interrupt();
            }
            log.w("Finished Interrupt");
        }
    }
    private void closeFD()
    {
        try
        {
        	if (fd != null)
        	{
        		fd.close();
        		// Set to null only after a successful close, so finalize or a later call tries
        		// again after a failed close.
        		fd = null;
        	}
        }
        catch (IOException e)
        {
            log.w("Exception caught when tried to close Tunnel FD");
            ExceptionLogger.logException(e);
            ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_CLOSE_FAILED);
        }
    }
    
    /**
     * Called for every time the <code>VpnWatchdogThread</code> checks that one of the inner threads is dead.  
     * @throws TooManyChecksFailedException When errors exceed predefined rate
     */
    private void onFailedCheck() throws TooManyChecksFailedException
    {
    	// The window is fixed and restarts on the first failure after it expires: failures at 0 to
    	// 4 s give counts 1 to 5, a sixth at 5 s makes 6 > 5 and throws, while a failure at 11 s
    	// resets the start to 11 s and the count to 1.
    	final long MAX_ERRORS = 5;
    	final long TIME_DURATION_MS = 10 * 1000;
    	Date now = new Date();
    	// time to reset count
    	if (now.getTime() - errorsTimingStart.getTime() > TIME_DURATION_MS)
    	{
    		errorsTimingStart = now;
    		errorsCount = 0;
    	}
    	
    	errorsCount++;
    	if (errorsCount > MAX_ERRORS)
    	{
    		log.wfmt("Too many errors (%d) occurred since '%s'! Throwing Critical Exception!", errorsCount, errorsTimingStart);
    		throw new TooManyChecksFailedException(String.format("Too Many Errors (%d) Occurred in TimeRange! First error was at: '%s'", errorsCount, errorsTimingStart));
    	}
    	log.wfmt("Current Errors Count is %d (since '%s')", errorsCount, errorsTimingStart);
    }
    
    /**
     * Ordinals are passed to ErrorStorage as the thread identifier, so reordering or inserting
     * constants changes what is recorded; new constants belong at the end.
     */
    public enum ThreadType
    {
    	EMPTY, // don't know who caused it
    	TUN_PACKET_HANDLER_THREAD,
    	UDP_HOOK_HANDLER_THREAD,
    	TCP_PROXY_SERVER_THREAD,
    	ERROR_COLLECTOR_THREAD,
    	VPN_WATCHDOG_THREAD,
    	HTTP_CACHE_PROXY_SERVER_THREAD
    }

}
