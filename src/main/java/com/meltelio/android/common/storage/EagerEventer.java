package com.meltelio.android.common.storage;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.meltelio.android.common.utils.Logger;

import java.util.Map;

import javax.inject.Inject;

/**
 * Sends each event to the event back end at once instead of storing it for a later table sync.
 * Nothing is kept locally: an event whose upload fails is lost, and only the optional callback
 * hears of it.
 */
public class EagerEventer extends BaseEventer {
    private final ImmediateEventUploader immediateEventUploader;

    @Inject
    public EagerEventer(ImmediateEventUploader immediateEventUploader) {
        this.immediateEventUploader = immediateEventUploader;
    }

    @Override
    public void addEvent(String type, Map<String, ?> extra) {
        addEvent(type, extra, Optional.<FutureCallback<Object>>absent());
    }

    /**
     * Starts the upload and returns at once. The callback, if given, runs on the uploading thread
     * when the upload ends.
     */
    public void addEvent(final String type, Map<String, ?> extra, Optional<FutureCallback<Object>> callback) {
        Logger.dfmt("name=%s, extras=%s", type, extra);
        ListenableFuture<Object> upload = immediateEventUploader.uploadEventImmediately(type, extra);
        Futures.addCallback(upload, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                Logger.dfmt("event %s uploaded", type);
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.e(t, "failed to upload event " + type);
            }
        });
        if (callback.isPresent()) {
            Futures.addCallback(upload, callback.get());
        }
    }
}
