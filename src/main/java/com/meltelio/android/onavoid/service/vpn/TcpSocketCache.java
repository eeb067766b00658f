/*
 * Wraps one entry of a native lookup table, decoding the packed long returned for a key into a
 * remote IPv4 address and port. A zero entry means the key is unset, and both getters then throw.
 */
package com.meltelio.android.onavoid.service.vpn;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TcpSocketCache
{
	private int key;
	private boolean isUsed;
	
	private InetAddress inet_ip;
	private int inet_port;
	
	public TcpSocketCache(int key)
	{
		this.key = key;
		long entry = getCacheEntry(key);
		if (0 == entry)
		{
			isUsed = false;
			inet_ip = null;
			inet_port = 0;
		}
		else
		{
			isUsed = true;
			inet_ip = ipIntToAddress((int)(entry >> 32));
			inet_port = (int) (entry & 65535);
		}
	}
	
	
    public InetAddress getRemoteIP() throws Exception
    {
    	if (false == isUsed)
    		throw new Exception("Tried to query an unset CacheEntry!");
        return inet_ip;
    }

    public int getRemotePort() throws Exception
    {
    	if (false == isUsed)
    		throw new Exception("Tried to query an unset CacheEntry!");
        return inet_port;
    }
    
    public boolean isUsed()
    {
    	return isUsed;
    }
    
    private static InetAddress ipIntToAddress(int ip)
    {
    	InetAddress res = null;
    	try 
    	{
			// Bytes are taken most significant first; getByAddress only throws for a wrong array
			// length, so four bytes always yield an address.
			res = InetAddress.getByAddress(new byte[] {(byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip});
		}
    	catch (UnknownHostException e) 
    	{}
    	return res;
    }
	
	private static native long getCacheEntry(int key);
}
