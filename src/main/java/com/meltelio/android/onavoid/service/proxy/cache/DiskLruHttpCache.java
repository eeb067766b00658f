/*
 * Stores HTTP response bodies on disk in a size-bounded DiskLruCache keyed by the SHA-1 hex of the
 * URL, with each entry carrying a token beside its data. A writer calls createCacheResource with
 * its own token, then appendToCacheResource with the same token for each further chunk, then
 * markComplete, which swaps the token for "done". Readers using getCachedInputStream or a
 * CachedInputSupplier only see entries already marked "done". Edits go through EditorWrapper so
 * that each one ends either committed or aborted. clearCache and setMaxCacheSizeBytes replace the
 * DiskLruCache reference under the same object lock that getDiskLruCache takes.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;
import com.google.common.io.OutputSupplier;
import com.jakewharton.DiskLruCache;
import com.meltelio.android.common.utils.DiskUtils;
import com.meltelio.android.common.utils.FileUtils;
import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class DiskLruHttpCache implements HttpCache {

    private final LogInterface log;

    private final File cacheDirectory;
    /**
     * Not final because clearCache and setMaxCacheSizeBytes replace it with a freshly opened
     * cache; the reading and editing paths fetch it through the synchronized getDiskLruCache.
     */
    private DiskLruCache diskLruCache;

    public static HttpCache createFromContext(Context context) throws IOException {

        File cacheDirectory = getDiskCacheDirectory(context);
        // Converts the configured megabytes to bytes with long arithmetic; e.g. 50 MB gives 50 *
        // 1024 * 1024 = 52,428,800 bytes.
        long maxTotalCacheSizeBytes = SystemRepository.getInstance().getMaxCacheSizeMb() * 1024L * 1024L;
        ensurePrivateDirectory(cacheDirectory);
        return new DiskLruHttpCache(cacheDirectory, maxTotalCacheSizeBytes, Logger.INFO_LOG);
    }

    public static File getDiskCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "lru_extended_cache");
    }

    /**
     * The directory is created and made private only when it is missing; an existing directory
     * keeps whatever permissions it already has.
     */
    private static void ensurePrivateDirectory(File directory) {

        if (directory.exists()) {
            return;
        }

        directory.mkdirs();
        FileUtils.makePrivate(directory);
    }

    public DiskLruHttpCache(File cacheDirectory,
                            long maxCacheSizeBytes,
                            LogInterface log) throws IOException {

        this.cacheDirectory = cacheDirectory;
        this.log = log;

        this.diskLruCache = createDiskLruCache(maxCacheSizeBytes);

        log.dfmt("created, cache_dir=%s, max_size_bytes=%s",
                diskLruCache.getDirectory(),
                maxCacheSizeBytes);
    }

    // Each entry holds two values: index 0 is the token, index 1 is the data
    private DiskLruCache createDiskLruCache(long maxCacheSizeBytes) throws IOException {
        // DiskLruCache.open takes the directory, an app version (2 here), the number of values per
        // entry (2 here) and the byte limit beyond which least recently used entries are evicted.
        return DiskLruCache.open(
                cacheDirectory,
                2,
                2,
                maxCacheSizeBytes);
    }

    @Override
    public InputStream getCachedInputStream(String url) {
        // Stays null on a miss, on an incomplete entry and on an I/O error, so a null result means
        // nothing usable is cached.
        InputStream inputStream = null;
        String urlHash = sha1Hex(url);
        try {

            DiskLruCache.Snapshot snapshot = getDiskLruCache().get(urlHash);
            if (snapshot == null) {
                log.ifmt(
                        "cache miss, key=%s, url=%s",
                        urlHash,
                        url);

            } else {

                String token = snapshot.getString(0);
                // Only entries whose token markComplete replaced with "done" are served; a token
                // that is still a writer's token means the body may be partial.
                boolean isTokenDone = token.equals("done");
                if (!isTokenDone) {
                    log.dfmt(
                            "resource not complete (token still exists), key=%s, url=%s, snapshotToken=%s",
                            urlHash,
                            url,
                            token);
                    // The snapshot is closed here because nothing from it is returned; on a hit it
                    // stays open, since its index 1 stream goes back to the caller.
                    snapshot.close();

                } else {
                    inputStream = snapshot.getInputStream(1);
                    log.ifmt(
                            "cache hit, key=%s, url=%s, approximateLength=%s",
                            urlHash,
                            url,
                            inputStream.available());
                }
            }

        } catch (IOException e) {
            log.efmt(
                    e,
                    "cache miss, key=%s, url=%s",
                    urlHash,
                    url);
        }

        return inputStream;
    }

    @Override
    public CachedInputSupplier getCachedInputSupplier(String url) {
        return new CachedInputSupplierImpl(url);
    }

    @Override
    public void createCacheResource(String url, ByteBuffer data, String token) {

        // The cache directory may have been removed since the cache was opened, so it is recreated
        // before writing.
        ensurePrivateDirectory(getDiskLruCache().getDirectory());

        String urlHash = sha1Hex(url);
        EditorWrapper editorWrapper = null;
        try {

            // DiskLruCache returns a null editor while another edit of the same key is open, so a
            // concurrent writer turns this call into a logged no-op.
            editorWrapper = getEditorWrapper(urlHash);
            if (editorWrapper == null) {
                log.dfmt(
                        "Null editor, can't create resource, key=%s, url=%s",
                        urlHash,
                        url);
                return;
            }

            // Index 0 holds the writer's token; appendToCacheResource and markComplete act only
            // while it still matches.
            editorWrapper.set(0, token);

            // Streams the buffer's remaining bytes into index 1 without moving the buffer's
            // position.
            InputSupplier<? extends InputStream> inputSupplier = ByteBufferUtils.newInputStreamSupplier(data);
            ByteStreams.copy(
                    inputSupplier,
                    editorWrapper.newOutputSupplier(1));
            editorWrapper.commit();
            log.dfmt(
                    "created key=%s, url=%s, token=%s",
                    urlHash,
                    url,
                    token);

        } catch (IOException e) {
            log.efmt(
                    e,
                    "error creating, key=%s, url=%s",
                    urlHash,
                    url);

        } finally {
            // After a successful commit this does nothing; if the copy failed, the edit is aborted
            // and no entry is written.
            closeEditorWrapperQuietly(editorWrapper);
        }
    }

    @Override
    public synchronized void clearCache() throws IOException {
        log.dfmt("called");
        // recreate a clean cache
        long maxTotalCacheSizeBytes = getDiskLruCache().maxSize();
        getDiskLruCache().delete();
        diskLruCache = createDiskLruCache(maxTotalCacheSizeBytes);
    }

    /**
     * Wraps the editor so callers commit once and can rely on close to abort anything uncommitted;
     * a null editor, meaning the key is already being edited, is passed through as null.
     */
    private EditorWrapper getEditorWrapper(String urlHash) throws IOException {
        DiskLruCache.Editor editor = getDiskLruCache().edit(urlHash);
        return (editor == null) ? null : new EditorWrapper(editor);
    }

    @Override
    public void appendToCacheResource(String url, ByteBuffer newData, String threadToken) {

        String urlHash = sha1Hex(url);
        EditorWrapper editorWrapper = null;

        try {

            editorWrapper = getEditorWrapper(urlHash);
            if (editorWrapper == null) {
                log.dfmt(
                        "Null editor, can't update resource, key=%s, url=%s",
                        urlHash,
                        url);

                // The entry is removed so that a body missing this chunk is not left behind.
                quietlyRemove(urlHash);
                return;
            }

            String editorToken = editorWrapper.getString(0);
            // A token other than the caller's means the entry belongs to another writer or is
            // already "done", so the chunk is dropped and the finally block aborts the edit.
            if (!threadToken.equals(editorToken)) {
                log.dfmt(
                        "different thread token, don't append. url=%s, token=%s",
                        url,
                        threadToken);
                return;
            }

            // The old body is read from the entry's committed index 1 value and the new chunk is
            // streamed after it, rewriting the whole body; e.g. 3000 stored bytes plus a 1000-byte
            // chunk give a 4000-byte value.
            InputSupplier<InputStream> oldDataSupplier =
                    editorWrapper.newInputSupplier(1);
            InputSupplier<? extends InputStream> newDataSupplier =
                    ByteBufferUtils.newInputStreamSupplier(newData);
            InputSupplier<InputStream> combinedDataSupplier =
                    ByteStreams.join(oldDataSupplier, newDataSupplier);

            ByteStreams.copy(
                    combinedDataSupplier,
                    editorWrapper.newOutputSupplier(1));

            // Committing replaces index 1 with the joined bytes while index 0 keeps the writer's
            // token.
            editorWrapper.commit();
            log.dfmt(
                    "appended %s bytes, key=%s, url=%s, token=%s",
                    newData.remaining(),
                    urlHash,
                    url,
                    threadToken);

        } catch (IOException e) {
            log.efmt(
                    e,
                    "error updating resource for key=%s, url=%s",
                    urlHash,
                    url);

            // Any I/O failure discards the whole entry rather than keep a body that lacks this
            // chunk.
            quietlyRemove(urlHash);

        } finally {

            closeEditorWrapperQuietly(editorWrapper);
        }
    }

    @Override
    public void markComplete(String url, String token) {

        String urlHash = sha1Hex(url);
        try {

            // The token is first checked through a read-only snapshot, which is closed before edit
            // is called for the same key.
            DiskLruCache.Snapshot snapshot = getDiskLruCache().get(urlHash);
            if (snapshot == null) {
                log.dfmt(
                        "no entry for key=%s, url=%s, nothing to do", urlHash, url);
                return;
            }

            String snapshotToken = snapshot.getString(0);
            snapshot.close();
            // A different token means another writer owns the entry or it is already "done", so
            // nothing changes.
            if (!snapshotToken.equals(token)) {
                log.dfmt(
                        "tokens differ, do nothing, url=%s, threadToken=%s, snapshotToken=%s",
                        url,
                        token,
                        snapshotToken);

                return;
            }

            DiskLruCache.Editor editor = getDiskLruCache().edit(urlHash);
            if (editor == null) {

                log.dfmt(
                        "Null editor, can't mark complete, key=%s, url=%s",
                        urlHash,
                        url);

                quietlyRemove(urlHash);
                return;
            }

            EditorWrapper editorWrapper = new EditorWrapper(editor);
            try {
                // The entry may have been re-created since the snapshot was read.
                if (!token.equals(editorWrapper.getString(0))) {
                    log.dfmt(
                            "tokens differ, do nothing, url=%s, threadToken=%s",
                            url,
                            token);
                    return;
                }
                // Only index 0 is rewritten and the body in index 1 is kept; from here on
                // getCachedInputStream serves it and appends with the old token are refused.
                editorWrapper.set(0, "done");
                editorWrapper.commit();
            } finally {
                closeEditorWrapperQuietly(editorWrapper);
            }

            log.dfmt(
                    "marked complete, key=%s, url=%s, token=%s",
                    urlHash,
                    url,
                    token);

        } catch (IOException e) {
            log.efmt(
                    e,
                    "error marking complete, key=%s, url=%s",
                    urlHash,
                    url);

            // An entry whose completion could not be recorded is dropped, so it is never served
            // half-marked.
            quietlyRemove(urlHash);
        }
    }

    /**
     * Turns any URL into 40 lowercase hex characters, a form DiskLruCache accepts as a key
     * whatever characters the URL contains; the chars are hashed as UTF-16 code units, with no
     * charset.
     */
    private static String sha1Hex(String url) {
        return Hashing.sha1().newHasher().putUnencodedChars(url).hash().toString();
    }

    private void quietlyRemove(String key) {
        try {
            getDiskLruCache().remove(key);
        } catch (IOException e) {
            log.efmt(
                    e,
                    "error removing entry for key=%s",
                    key);
        }
    }

    /**
     * Synchronized with clearCache and setMaxCacheSizeBytes, so a caller gets either the old or
     * the new instance, never one halfway through being swapped.
     */
    private synchronized DiskLruCache getDiskLruCache() {
        return diskLruCache;
    }

    @Override
    public synchronized void setMaxCacheSizeBytes(long maxCacheSizeBytes) throws IOException {

        diskLruCache.close();
        try {
            diskLruCache = createDiskLruCache(maxCacheSizeBytes);
            diskLruCache.flush();

        } catch (IOException e) {
            // reopening with the new size failed, so delete the cache and start over
            diskLruCache.delete();
            diskLruCache = createDiskLruCache(maxCacheSizeBytes);
        }
    }

    @Override
    public long getActualSizeInBytes() {
        // Total bytes of all stored values, as tracked by DiskLruCache.
        return diskLruCache.size();
    }

    @Override
    public long getMaxSizeInBytes() {
        return diskLruCache.maxSize();
    }

    /**
     * Reports free space on the volume that holds the cache directory.
     */
    public static long getAvailableBytesOnDiskUsedForCache(Context context) {
        final File diskCacheDirectory = getDiskCacheDirectory(context);
        return DiskUtils.getAvailableBytesOnDisk(diskCacheDirectory);
    }

    /**
     * Null is accepted because the callers' finally blocks also run when edit throws before any
     * wrapper exists.
     */
    private static void closeEditorWrapperQuietly(EditorWrapper editorWrapper) {
        if (editorWrapper == null) {
            return;
        }
        try {
            editorWrapper.close();
        } catch (IOException e) {
            Logger.e(e, "Unexpected exception when trying to close the editor wrapper");
        }
    }

    /**
     * Opens the cached stream on first use and then reuses it, so getSize and getInput together
     * cost one cache lookup, and getInput returns the same stream each time rather than a fresh
     * one.
     */
    private class CachedInputSupplierImpl implements CachedInputSupplier {
        private final String url;
        private int size;
        private InputStream inputStream;

        public CachedInputSupplierImpl(String url) {
            this.inputStream = null;
            this.url = url;
        }

        private void resolveInputStream() throws IOException {
            if (this.inputStream == null) {
                this.inputStream = getCachedInputStream(url);
                if (this.inputStream == null) {
                    // A miss or an incomplete entry surfaces as NoCacheEntryException, so callers
                    // of getInput and getSize can catch it as an IOException and tell it apart by
                    // type.
                    throw new NoCacheEntryException();
                }
                // The size comes from available(), the same approximate length that
                // getCachedInputStream logs; it is read once, before any bytes are consumed.
                this.size = this.inputStream.available();
            }
        }

        @Override
        public InputStream getInput() throws IOException {
            resolveInputStream();
            return inputStream;
        }

        @Override
        public int getSize() throws IOException {
            resolveInputStream();
            return size;
        }
    }

    public static class NoCacheEntryException extends IOException {
    }

    /**
     * Records whether the edit has ended, so that close aborts only an uncommitted edit;
     * DiskLruCache needs each editor committed or aborted before the key can be edited again.
     */
    private static class EditorWrapper implements Closeable {
        private final DiskLruCache.Editor editor;
        private boolean closed;

        public EditorWrapper(DiskLruCache.Editor editor) {
            this.editor = editor;
            this.closed = false;
        }

        public InputSupplier<InputStream> newInputSupplier(final int index) {
            return new InputSupplier<InputStream>() {

                @Override
                public InputStream getInput() throws IOException {
                    return editor.newInputStream(index);
                }
            };
        }

        public String getString(int index) throws IOException {
            return editor.getString(index);
        }

        public OutputSupplier<OutputStream> newOutputSupplier(final int index) throws IOException {
            return new OutputSupplier<OutputStream>() {

                @Override
                public OutputStream getOutput() throws IOException {
                    return editor.newOutputStream(index);
                }
            };
        }

        public void set(int index, String value) throws IOException {
            editor.set(index, value);
        }

        public void commit() throws IOException {
            if (closed) {
                // A second commit, or a commit after close, is refused because the underlying
                // editor has already ended.
                throw new IllegalStateException("Editor wrapper is already closed");
            }

            editor.commit();
            closed = true;
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                // Aborting drops the values written by this edit and leaves the previously
                // committed entry, if any, as it was.
                editor.abort();
                closed = true;
            }
        }
    }
}
