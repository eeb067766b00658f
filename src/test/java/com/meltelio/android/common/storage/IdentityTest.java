/*
 * Checks the client identity through CommonSettings, through a newly built ExtendSettings that
 * reads back what was stored as after a restart, through the app's content provider, and through a
 * stub provider for the sibling app. Robolectric registers a provider built with
 * buildContentProvider under the authority given to create, so the content resolver reaches it.
 * Legacy file-backed preferences written before the first read take priority over the sibling's
 * identity.
 */
package com.meltelio.android.common.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.utils.MeltelioExecutors;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The client identity: made once and kept in the settings, taken over from older versions or
 * from the sibling app, and handed out by this app's identity provider.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    /**
     * The authority the app's CommonContentProvider is registered under in these tests; the
     * sibling authority is where the stub answers.
     */
    private static final String OWN_AUTHORITY = "com.meltelio.android.onavoics.provider";
    private static final String SIBLING_AUTHORITY = "com.meltelio.android.onavoid.provider";

    private final Context app = RuntimeEnvironment.getApplication();

    /** The sibling app's identity provider, answering one fixed identity. */
    public static class SiblingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection and returns one row under the two column names
         * CommonContentProvider reads.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    CommonContentProvider.IDENTITY_PUBLIC_ID, CommonContentProvider.IDENTITY_SECRET});
            cursor.newRow().add("sibling-public-id").add("sibling-secret");
            return cursor;
        }
        /**
         * The remaining operations change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ExtendSettings restartedSettings() {
        // A new settings object on the same context has only stored data to go on, so it shows
        // what survives a restart.
        return new ExtendSettings(app, MeltelioExecutors.CACHED_EXECUTOR);
    }

    private static void assertSameIdentity(ClientIdentity expected, ClientIdentity actual) {
        assertEquals(expected.publicId, actual.publicId);
        assertEquals(expected.secret, actual.secret);
    }

    @Test
    public void identityIsMadeOnceAndSurvivesARestart() {
        ClientIdentity first = CommonSettings.getInstance().identity().get();
        // The public id is 32 characters and the secret 64.
        assertEquals(32, first.publicId.length());
        assertEquals(64, first.secret.length());

        // A second read and a restarted settings object must both give back the first identity.
        assertSameIdentity(first, CommonSettings.getInstance().identity().get());
        assertSameIdentity(first, restartedSettings().identity().get());
    }

    @Test
    public void providerAnswersTheIdentityQuery() {
        // Registers the app's own provider under its authority so the resolver reaches it.
        Robolectric.buildContentProvider(CommonContentProvider.class).create(OWN_AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        ClientIdentity own = CommonSettings.getInstance().identity().get();

        // Both the /identity path and /identity/7 answer the app's own identity; an unknown path
        // such as /secrets returns a null cursor.
        Cursor all = resolver.query(Uri.parse("content://" + OWN_AUTHORITY + "/identity"), null, null, null, null);
        assertSameIdentity(own, CommonContentProvider.getIdentityFromCursor(all).get());
        Cursor one = resolver.query(Uri.parse("content://" + OWN_AUTHORITY + "/identity/7"), null, null, null, null);
        assertSameIdentity(own, CommonContentProvider.getIdentityFromCursor(one).get());
        assertNull(resolver.query(Uri.parse("content://" + OWN_AUTHORITY + "/secrets"), null, null, null, null));
    }

    @Test
    public void siblingAppsIdentityIsTakenOverAndKept() {
        // The sibling provider is registered before the first read, so the identity comes from it,
        // and a restarted settings object must still see its public id.
        Robolectric.buildContentProvider(SiblingProvider.class).create(SIBLING_AUTHORITY);

        assertSameIdentity(new ClientIdentity("sibling-public-id", "sibling-secret"),
                CommonSettings.getInstance().identity().get());
        assertEquals("sibling-public-id", restartedSettings().identity().get().publicId);
    }

    @Test
    public void legacyIdentityComesBeforeTheSiblingApps() {
        Robolectric.buildContentProvider(SiblingProvider.class).create(SIBLING_AUTHORITY);
        // Legacy values are written under identity.public_id and identity.secret while the sibling
        // provider is also present; the legacy pair must win.
        new FileBackedPreference(app, "identity.public_id").setString("legacy-public-id");
        new FileBackedPreference(app, "identity.secret").setString("legacy-secret");

        assertSameIdentity(new ClientIdentity("legacy-public-id", "legacy-secret"),
                CommonSettings.getInstance().identity().get());
    }
}
