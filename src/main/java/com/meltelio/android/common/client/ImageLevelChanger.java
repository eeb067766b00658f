package com.meltelio.android.common.client;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Asks the server to recompress images for this device at another quality level.
 */
public class ImageLevelChanger {
    public static final String IMAGE_LEVEL_ACTION = "image_level";

    private final Provider<WebApiClient> webApiClientProvider;

    @Inject
    public ImageLevelChanger(Provider<WebApiClient> webApiClientProvider) {
        this.webApiClientProvider = webApiClientProvider;
    }

    /**
     * Blocks until the server answers: POST android/v3/image_level with the JSON body
     * {"level": level}. Any answer but 200 throws IOException.
     */
    public void changeImageLevel(int level) throws IOException {
        Logger.ifmt("level=%d", level);
        webApiClientProvider.get()
                .appendAndroidAction(IMAGE_LEVEL_ACTION)
                .appendPid()
                .setJsonBody(ImmutableMap.of("level", level))
                .doBlocking("POST");
    }
}
