/*
 * Builds plain-text ACTION_SEND intents for sharing the app: a general one, and one wrapped in a
 * chooser that adds caller-supplied text. Both use the same subject resource and a share URL
 * formatted from an element id ("a" or "s") and the user's friendly name from CommonSettings.
 */
package com.meltelio.android.onavoid.gui;

import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.onavoics.R;

public class ShareUtils
{
	private final Context context;
	private final CommonSettings settings;
	
	public ShareUtils(Context context, CommonSettings settings)
	{
		this.context = context;
		this.settings = settings;
	}
	
	public Intent createIntent()
	{
		// Returned without a chooser, unlike createSchwagIntent, so the caller decides how it is
		// launched.
		String text = context.getString(R.string.share_text, getShareUrl("a"));
		return createIntent(getSubject(), text);
	}
	
	public Intent createSchwagIntent(String baseText)
	{
		String title = context.getString(R.string.share_chooser_title);
		String text = context.getString(R.string.share_schwag_text_format, baseText, getShareUrl("s"));
		return Intent.createChooser(createIntent(getSubject(), text), title);
	}

	private Intent createIntent(String subject, String text)
	{
		return new Intent(android.content.Intent.ACTION_SEND)
	            .setType("text/plain")
	            .putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
	            .putExtra(android.content.Intent.EXTRA_TEXT, text);
	}
	
	private String getSubject()
	{
		String subject = context.getString(R.string.share_subject);
		return subject;
	}

	private String getFriendlyName()
	{
		// The cast expects the stored setting to hold a String; any other type throws
		// ClassCastException.
		return (String)settings.friendlyName().get();
	}

	private String getShareUrl(String elementId)
	{
		String publicIdSuffix = getFriendlyName();
		return context.getString(R.string.share_url, elementId, publicIdSuffix);
	}
}
