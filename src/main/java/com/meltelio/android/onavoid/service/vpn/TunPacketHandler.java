/*
 * Runs the native tunnel packet loop on its own thread, passing it the raw descriptor of the
 * tunnel interface. run stays inside handleTun until stopServer, called from terminate on another
 * thread, makes it return, and any exception is logged and ends the thread.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.os.ParcelFileDescriptor;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;

public class TunPacketHandler extends Thread
{
    
    private ParcelFileDescriptor m_fd;
    
    public TunPacketHandler(ParcelFileDescriptor in_fd)
    {
        // getFd is only read when run starts, so the descriptor must still be open at that point.
        m_fd = in_fd;
    }
    
    /**
     * Tell the native Tun handler to stop. THIS CALL DOESN'T WAIT FOR IT TO HAPPEN.
     */
    public void terminate()
    {
        Logger.i("Signalling native TunPacketHandler to stop..");
    	stopServer();
    }
    
    @Override
    public void run()
    {
        try
        {
            //Blocks
            handleTun(m_fd.getFd());
            // Reached only when the native loop returns without throwing.
            Logger.i("TunPacketHandler Thread is shutting down gracefully");
        }
        catch (Exception e)
        {
            Logger.w("Critical Error! Exception thrown from native TunPacketHandler! Going Down..");
            ExceptionLogger.logException(e);
        }
        Logger.i("TunPacketHandler Thread is exiting");

    }
    
    private native void handleTun(int fd);
    private native void stopServer();
}
