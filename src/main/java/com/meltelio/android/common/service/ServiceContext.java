/*
 * Holds one static Context: set() stores it and get() returns it. get() throws RuntimeException if
 * set() was never called or was given null.
 */
package com.meltelio.android.common.service;

import android.content.Context;

import com.meltelio.android.common.utils.Logger;

public class ServiceContext {
	
	private static Context serviceContext = null;
	
	
	// Stores the context later returned by get().
	public static void set(final Context context) {
		Logger.i("Setting service context...");
		serviceContext = context;
	}
	
	public static Context get() {
		if (serviceContext == null) {
			throw new RuntimeException("ServiceContext.get() - Context not set.");
		}
		
		return serviceContext;
	}
	
}
