/*
 * Runs the native UDP handler on its own thread against the tunnel's integer descriptor, staying
 * in handleUDP until stopServer makes it return. Unlike TunPacketHandler, terminate logs and
 * swallows any failure, so a caller that is shutting down keeps going.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.os.ParcelFileDescriptor;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;

public class UdpHookHandler extends Thread
{
    private final int m_tunFd;
    
    private static final byte[] CTRL_COMMAND_EXIT = {0};
    private static final byte[] CTRL_COMMAND_FLUSH = {1};
    
    public UdpHookHandler(ParcelFileDescriptor tunFd)
    {
        // The number is read at construction, so it is only valid while the ParcelFileDescriptor
        // stays open; the watchdog builds any replacement handler from the same open descriptor.
        m_tunFd = tunFd.getFd();
    }
    
    @Override
    public void run() 
    {
        try
        {
            //Blocks
            handleUDP(m_tunFd);
            Logger.i("UdpHookHandler Thread is shutting down gracefully..");
        }
        catch (Exception e)
        {
            Logger.w("Critical Error! Exception thrown from native UDP handler! Going Down..");
            ExceptionLogger.logException(e);
        }
    }
    
    public void terminate()
    {
        try
        {
            Logger.i("Signalling native UdpHookHandler to stop..");
            stopServer();
        }
        catch (Exception e)
        {
            Logger.w("Failed signaling the native UdpHookHandler to stop!");
            ExceptionLogger.logException(e);
        }
    }
    
    private native void handleUDP(int tunFd);
    private native void stopServer();
}
