package com.meltelio.android.common;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.CommonSettings.AcceptedTermsOfServiceIdentifierOption;
import com.meltelio.android.common.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Serves the terms of service and the privacy policy. The current texts and the identifier of
 * their version come from raw resources. Texts a user accepted in an earlier version are kept as
 * copies in the app's files folder, named after that version's identifier, so the user can still
 * read what they accepted; cacheLegacyText makes the copies for users who accepted the legacy
 * texts.
 */
@Singleton
public class TermsOfServiceProvider {

    /**
     * The two documents, each with its current and its legacy raw resource.
     */
    public enum Document {
        TERMS_OF_SERVICE(R.raw.fallback_terms_of_service, R.raw.legacy_terms_of_service, "terms_of_service"),
        PRIVACY_POLICY(R.raw.fallback_privacy_policy, R.raw.legacy_privacy_policy, "privacy_policy");

        private final int currentRawResource;
        private final int legacyRawResource;
        private final String fileName;

        Document(int currentRawResource, int legacyRawResource, String fileName) {
            this.currentRawResource = currentRawResource;
            this.legacyRawResource = legacyRawResource;
            this.fileName = fileName;
        }
    }

    private static final String CACHE_DIRECTORY_NAME = "accepted_terms";

    private final Context context;
    private final CommonSettings settings;

    @Inject
    public TermsOfServiceProvider(Context context, CommonSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * The identifier of the current texts, the value stored as accepted when the user agrees.
     */
    public String getCurrentIdentifier() {
        return readRawResource(R.raw.fallback_terms_privacy_identifier).trim();
    }

    public String getCurrentText(Document document) {
        return readRawResource(document.currentRawResource);
    }

    /**
     * The text in the version the user accepted, when a copy of that version was kept; otherwise
     * (nothing accepted yet, or the accepted version is the current one) the current text.
     */
    public String getAcceptedText(Document document) {
        Optional<String> acceptedIdentifier = settings.acceptedTermsOfServiceIdentifier().get();
        if (acceptedIdentifier.isPresent()) {
            File copy = cachedFile(acceptedIdentifier.get(), document);
            if (copy.isFile()) {
                try {
                    return Files.toString(copy, Charsets.UTF_8);
                } catch (IOException e) {
                    Logger.e(e, "Could not read " + copy);
                }
            }
        }
        return getCurrentText(document);
    }

    /**
     * Keeps copies of the legacy texts under the identifier that
     * AcceptedTermsOfServiceIdentifierOption.setAcceptedLegacyTos stores. A copy that cannot be
     * written is logged and skipped; getAcceptedText then falls back to the current text.
     */
    public void cacheLegacyText() {
        for (Document document : Document.values()) {
            File copy = cachedFile(AcceptedTermsOfServiceIdentifierOption.LEGACY_TOS_HASH_2014_7_21, document);
            try {
                Files.createParentDirs(copy);
                Files.write(readRawResource(document.legacyRawResource), copy, Charsets.UTF_8);
            } catch (IOException e) {
                Logger.e(e, "Could not write " + copy);
            }
        }
    }

    private File cachedFile(String identifier, Document document) {
        return new File(new File(context.getFilesDir(), CACHE_DIRECTORY_NAME),
                identifier + "_" + document.fileName + ".txt");
    }

    private String readRawResource(int rawResource) {
        InputStream input = context.getResources().openRawResource(rawResource);
        try {
            return CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));
        } catch (IOException e) {
            // A raw resource packed in the app is always readable; failing here is a broken build.
            throw new IllegalStateException("Could not read raw resource " + rawResource, e);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Logger.e(e);
            }
        }
    }
}
