/*
 * Binds to the local VPN service, hands its cache interface to a subclass through useCacheService,
 * then unbinds. Each instance does this once, starting from its constructor; the subclass supplies
 * the work done with the cache service.
 */
package com.meltelio.android.onavoid.service.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.ICacheService;

public abstract class CacheServiceAccessor {

	/**
	 * Runs the subclass callback when the bind completes and unbinds in the finally block, so the
	 * binding is released even if useCacheService throws.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			try {
				Logger.d("service bound, calling useCacheService");
				useCacheService(ICacheService.Stub.asInterface(binder));
			} finally {
				Logger.d("useCacheService is done, unbinding");
				context.unbindService(serviceConnection);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	private final Context context;

	public CacheServiceAccessor(Context context) {
		// The context must be stored before binding, because the connection callback unbinds
		// through this field.
		this.context = context;
		Logger.d("binding service");
		// Flags of 0 omit BIND_AUTO_CREATE, so the service is not created by this bind and the
		// callback fires only when the service is running.
		context.bindService(new Intent(context, LocalVpnService.class),
				serviceConnection, 0);
	}

	protected abstract void useCacheService(ICacheService cacheService);
}
