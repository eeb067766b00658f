/*
 * Exposes this app's client identity as a read-only, one-row cursor through a content provider
 * whose authority is the package name plus ".provider", and helps another app read it back.
 * getIdentityContentUri builds the URI for the other app's provider, and getIdentityFromCursor
 * turns the returned cursor into an optional ClientIdentity. The URI patterns are registered in
 * onCreate, which must run before getType or query can match anything.
 */
package com.meltelio.android.common.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.common.base.Optional;
import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.utils.Logger;

public class CommonContentProvider extends ContentProvider {

	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private String AUTHORITY;

	private static final String IDENTITY_CONTENT = "identity";

	private static final int IDENTITY_ALL = 1;
	private static final int IDENTITY_ID = 2;

	public static final String IDENTITY_PUBLIC_ID = "public_id";
	public static final String IDENTITY_SECRET = "secret";

	public static Uri getIdentityContentUri(Context context) {
		final String otherAppPackageName = AppConsts
				.getOtherAppPackageName(context);

		return Uri.parse("content://" + otherAppPackageName + ".provider"
				+ "/" + IDENTITY_CONTENT);
	}

	public static Optional<ClientIdentity> getIdentityFromCursor(
			Cursor cursor) {
		final Optional<ClientIdentity> result;
		if (cursor == null) {
			result = Optional.absent();
		} else {
			// Accepts only a cursor with exactly one row that holds both identity columns; any
			// other shape gives absent. The cursor is closed here either way, so callers must not
			// use it afterwards.
			if (cursor.getCount() == 1 && cursor.moveToFirst()
					&& cursor.getColumnIndex(IDENTITY_PUBLIC_ID) != -1
					&& cursor.getColumnIndex(IDENTITY_SECRET) != -1) {
				result = Optional
						.of(new ClientIdentity(cursor.getString(cursor
								.getColumnIndex(IDENTITY_PUBLIC_ID)), cursor
								.getString(cursor.getColumnIndex(IDENTITY_SECRET))));
			} else {
				result = Optional.absent();
			}
			cursor.close();
		}

		return result;
	}

	public CommonContentProvider() {
	}

	@Override
	public boolean onCreate() {
		AUTHORITY = String.format("%s.provider", getContext().getPackageName());
		uriMatcher.addURI(AUTHORITY, IDENTITY_CONTENT, IDENTITY_ALL);
		// The "#" pattern matches a numeric last segment, such as identity/5.
		uriMatcher.addURI(AUTHORITY, IDENTITY_CONTENT + "/#", IDENTITY_ID);

		return true;
	}

	/**
	 * Writes are not supported: delete and update report zero rows and insert returns null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		final String result;
		// Collection URIs get the dir MIME type and id URIs get the item type; unmatched URIs
		// return null after a warning.
		switch (uriMatcher.match(uri)) {
		case IDENTITY_ALL:
			result = String.format("vnd.android.cursor.dir/vnd.%s.%s",
					AUTHORITY, IDENTITY_CONTENT);
			break;
		case IDENTITY_ID:
			result = String.format("vnd.android.cursor.item/vnd.%s.%s",
					AUTHORITY, IDENTITY_CONTENT);
			break;
		default:
			Logger.wfmt("Invalid content URI for content provider: %s", uri);
			result = null;
			break;
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final Cursor result;

		// Both patterns return the same identity cursor; the id segment, projection, selection and
		// sort order are not used.
		switch (uriMatcher.match(uri)) {
		case IDENTITY_ALL:
		case IDENTITY_ID:
			result = createIdentityCursor();
			break;
		default:
			Logger.wfmt("Invalid content URI for content provider: %s", uri);
			result = null;
			break;
		}

		return result;
	}

	private Cursor createIdentityCursor() {
		final MatrixCursor cursor = new MatrixCursor(new String[] {
				IDENTITY_PUBLIC_ID, IDENTITY_SECRET });

		final CommonSettings settings = CommonSettings.getInstance();

		// Single row holding this app's client identity
		cursor.newRow().add(settings.identity().get().publicId)
				.add(settings.identity().get().secret);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
