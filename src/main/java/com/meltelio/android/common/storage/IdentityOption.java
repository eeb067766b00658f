package com.meltelio.android.common.storage;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Optional;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.storage.settings.Options.Option;
import com.meltelio.android.common.utils.Logger;

/**
 * The client identity kept as two string options, public id and secret. get() is absent unless
 * both are stored.
 */
public class IdentityOption implements Option<ClientIdentity> {

    private static final String LEGACY_PUBLIC_ID_KEY = "identity.public_id";
    private static final String LEGACY_SECRET_KEY = "identity.secret";

    private final Option<String> publicId;
    private final Option<String> secret;

    public IdentityOption(Option<String> publicId, Option<String> secret) {
        this.publicId = publicId;
        this.secret = secret;
    }

    @Override
    public Optional<ClientIdentity> get() {
        Optional<String> storedPublicId = publicId.get();
        Optional<String> storedSecret = secret.get();
        if (storedPublicId.isPresent() && storedSecret.isPresent()) {
            return Optional.of(new ClientIdentity(storedPublicId.get(), storedSecret.get()));
        }
        return Optional.absent();
    }

    @Override
    public void set(ClientIdentity identity) {
        publicId.set(identity.publicId);
        secret.set(identity.secret);
    }

    /**
     * The identity that older versions kept in file-backed preferences, if both parts are there.
     * The legacy files are left in place.
     */
    public static Optional<ClientIdentity> getLegacyIdentityIfAvailable(Context context) {
        Optional<String> legacyPublicId = new FileBackedPreference(context, LEGACY_PUBLIC_ID_KEY).getString();
        Optional<String> legacySecret = new FileBackedPreference(context, LEGACY_SECRET_KEY).getString();
        if (legacyPublicId.isPresent() && legacySecret.isPresent()) {
            return Optional.of(new ClientIdentity(legacyPublicId.get(), legacySecret.get()));
        }
        return Optional.absent();
    }

    /**
     * Asks the sibling app's identity provider, so both apps on one device share an identity.
     * Absent when that app is not installed, answers nothing, or refuses access.
     */
    public static Optional<ClientIdentity> getIdentityFromOtherAppIfAvailable(Context context) {
        try {
            Cursor cursor = context.getContentResolver().query(
                    CommonContentProvider.getIdentityContentUri(context), null, null, null, null);
            // getIdentityFromCursor closes the cursor and treats null as absent.
            return CommonContentProvider.getIdentityFromCursor(cursor);
        } catch (SecurityException e) {
            Logger.w("Identity provider of the other app refused access", e);
            return Optional.absent();
        }
    }
}
