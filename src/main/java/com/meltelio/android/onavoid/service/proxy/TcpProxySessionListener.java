package com.meltelio.android.onavoid.service.proxy;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface TcpProxySessionListener {

    /**
     * @return true to notify about bulk data chunks
     */
    boolean shouldCallBulkHooks();

    /**
     * will be called for each new connection with an identified app name, destination and channel
     *
     * @param appName     identified name of the application attempting the connection
     * @param destination destination of connection
     * @param channel     the communication channel opened
     * @return address to redirect the connection to
     */
    InetSocketAddress onNewConnection(String appName, InetSocketAddress destination, SocketChannel channel, ByteBuffer event);

    /**
     * will be called with chunks of outgoing data, a returned buffer is replacing the original one
     */
    ByteBuffer onOutgoingBulk(ByteBuffer chunk);

    /**
     * will be called with chunks of incoming data, a returned buffer is replacing the original one
     */
    ByteBuffer onIncomingBulk(ByteBuffer chunk);
}
