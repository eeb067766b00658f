package com.meltelio.android.onavoid.service.proxy.cache;

import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A resource becomes readable only after markComplete. create, append and markComplete for one URL
 * must all use the same token.
 */
public interface HttpCache {

    public interface CachedInputSupplier extends InputSupplier<InputStream> {

        public int getSize() throws IOException;
    }

    /**
     * @param url of the HTTP resource
     * @return null if resource not in cache
     */
    InputStream getCachedInputStream(String url);

    /**
     * The returned supplier looks the entry up lazily and throws IOException when there is no
     * usable entry.
     */
    CachedInputSupplier getCachedInputSupplier(String url);

    /**
     * Create a cache resource for the given url. Assume that the resource does not currently
     * exist
     *
     * @param url   of HTTP resource
     * @param data  to put in the cache
     * @param token passed by the caller to mark the cache resource (for replacing
     *              the entire resource) and passed to the follow-up updates
     */
    void createCacheResource(String url, ByteBuffer data, String token);

    /**
     * Append data to a cache resource, assuming it exists
     *
     * @param url   of HTTP resource
     * @param data  to append
     * @param token that should match the create block
     */
    void appendToCacheResource(String url, ByteBuffer data, String token);

    /**
     * Mark the resource as complete. After this method is called the cache resource
     * cannot be further modified
     */
    void markComplete(String url, String token);

    /**
     * Removes every entry.
     */
    void clearCache() throws IOException;

    void setMaxCacheSizeBytes(long maxCacheSizeBytes) throws IOException;

    /**
     * Bytes currently stored, as opposed to the configured maximum.
     */
    long getActualSizeInBytes();

    long getMaxSizeInBytes();
}
