package com.meltelio.android.onavoid.service.proxy.identify;

/**
 * A table that is used to keep a port -> uid mapping of all sockets in the system.
 */
public class NetstatTable {
	/**
	 * Marks a port with no known UID. Every slot starts with this value.
	 */
	public static final int NULL = -1;
	
	/**
	 * Indexed directly by port, so only ports 0..65535 are accepted. Any other value throws.
	 */
	private int[] netstatTable;
	
	public NetstatTable()
	{
		initializeEmptyTable();
	}

	public void put(int sourcePort, int uid)
	{
		netstatTable[sourcePort] = uid;
	}

	public int get(int sourcePort)
	{
		return netstatTable[sourcePort];
	}
	
	public boolean containsKey(int sourcePort)
	{
		return (netstatTable[sourcePort] != NULL);
	}
	
	public void remove(int sourcePort)
	{
		netstatTable[sourcePort] = NULL;
	}
	
	public void clear()
	{
		// Replaces the array with a fresh one rather than refilling the old one.
		initializeEmptyTable();
	}
	
	private void initializeEmptyTable()
	{
		netstatTable = new int[65536];

		for (int i = 0; i < netstatTable.length; ++i)
			netstatTable[i] = NULL;
	}
}
