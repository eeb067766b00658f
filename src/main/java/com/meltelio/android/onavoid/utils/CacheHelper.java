/*
 * Changes the HTTP cache's maximum size after checking free disk space. It then stores the
 * accepted size in the compression repository and reports the new limits to an optional handler.
 * Dependencies arrive by field injection, so changeMaxCacheSize must run only after injection has
 * filled them. The check and the update run inside a CacheServiceAccessor callback that supplies
 * the ICacheService. Both early-return failure paths leave the stored size unchanged.
 */
package com.meltelio.android.onavoid.utils;

import android.content.Context;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoid.service.ICacheService;
import com.meltelio.android.onavoid.service.proxy.cache.DiskLruHttpCache;
import com.meltelio.android.onavoid.service.vpn.CacheServiceAccessor;
import com.meltelio.android.onavoid.storage.repository.interfaces.CompressionRepositoryInterface;

import javax.inject.Inject;

public class CacheHelper {
    /**
     * This is a non-static inner class, so it is created from a CacheHelper instance. It holds the
     * maximum and actual sizes as strings already passed through formatCacheSize.
     */
    public class ChangeCacheSizeResult {

        public ChangeCacheSizeResult(String maxCacheSize, String actualCacheSize) {
            this.maxCacheSize = maxCacheSize;
            this.actualCacheSize = actualCacheSize;
        }

        private final String maxCacheSize;

        public String getMaxCacheSize() {
            return maxCacheSize;
        }

        public String getActualCacheSize() {
            return actualCacheSize;
        }

        private final String actualCacheSize;

    }

    public interface ChangeCacheSizeResultHandler {
    	void onChangeCacheSizeResult(ChangeCacheSizeResult result);
	}

	@Inject CompressionRepositoryInterface compressionRepository;
	@Inject Eventer eventer;
	@Inject SizeFormatter sizeFormatter;
	@Inject Context context;

	/**
	 * newSize is in megabytes. The settings event is logged before any check, so it is recorded
	 * even when the resize is refused. Results arrive through resultHandler, not a return value.
	 */
	public void changeMaxCacheSize(final int newSize, final boolean wasSetByUser, final Optional<ChangeCacheSizeResultHandler> resultHandler, final boolean notifyUserOfFailure) {
        eventer.addSettingsEvent("max_cache_size", String.valueOf(newSize));

        new CacheServiceAccessor(context) {
            @Override
            protected void useCacheService(ICacheService cacheService) {
                try {
                    long availableBytesOnDisk = DiskLruHttpCache.getAvailableBytesOnDiskUsedForCache(context);
                    // Zero free bytes is taken to mean the cache was not created yet. Nothing
                    // changes, and the toast appears only if notifyUserOfFailure is set.
                    if (availableBytesOnDisk==0) {
                        Logger.ifmt("Cache wasn't created yet");
                        if (notifyUserOfFailure) {
                            Toast.makeText(context, "Cache wasn't created yet, please try again later", Toast.LENGTH_LONG).show();
                        }

                        return;
                    }
                    // available bytes to use for cache is the available bytes + whatever is currently used
                    long availableForCache = availableBytesOnDisk + cacheService.getActualSizeInBytes();
                    assert (availableForCache >=0);
                    // Long literals keep the multiplication from overflowing int: 500 becomes 500
                    // × 1048576 = 524288000 bytes.
                    long requestNewSize = newSize * 1024L * 1024L;
                    Logger.ifmt("availableBytes=%s, availableForCache=%s, requestNewSize=%s", availableBytesOnDisk, availableForCache, requestNewSize);
                    // Example: 300 MB free plus 100 MB already cached gives 400 MB available, so a
                    // 500 MB request is refused and nothing is stored.
                    if (requestNewSize > availableForCache) {
                        Logger.ifmt("no space for cache, requestSizeBytes=%s, availableSizeBytes=%s", requestNewSize, availableForCache);
                        String message = String.format("Not enough space on device, only %s available", sizeFormatter.legacyFormat(availableForCache));
                        if (notifyUserOfFailure) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                        return;
                    }
                    // The service limit is set before the repository is updated, so a
                    // RemoteException here leaves the stored settings unchanged.
                    cacheService.setMaxCacheSizeBytes(requestNewSize);
                    compressionRepository.setMaxCacheSizeMb(newSize);
                    compressionRepository.setMaxCacheSizeSetByUser(wasSetByUser);

                    // The reported sizes are read back from the service after the change, not
                    // derived from newSize.
                    if (resultHandler.isPresent()) {
                        ChangeCacheSizeResult result = new ChangeCacheSizeResult(formatCacheSize(cacheService.getMaxSizeInBytes()), formatCacheSize(cacheService.getActualSizeInBytes()));
                        resultHandler.get().onChangeCacheSizeResult(result);
                    }

                }
                catch (RemoteException e) {
                    // A RemoteException is shown as a toast whatever notifyUserOfFailure says,
                    // then rethrown unchecked.
                    Logger.e(e, "No way to recover, rethrowing :(");
                    Toast.makeText(context, "error resizing cache", Toast.LENGTH_LONG).show();
                    throw new RuntimeException(e);
                }
            }
        };

	}
	
	public String formatCacheSize(long cacheSize) {
		// Sizes under 2048 bytes are shown as zero: 1500 becomes 0 before formatting, while 4096
		// passes unchanged.
		if (cacheSize < 2048) {
			cacheSize = 0;
		}
		
		return sizeFormatter.legacyFormat(cacheSize);
	}

	public boolean wasCacheSizeSetByUser() {
		return compressionRepository.getMaxCacheSizeSetByUser();
	}

    public CacheHelper() {
    }
}
