/*
 * Asks the app_profiles service for community profiles of apps and turns the JSON reply into
 * CommunityAppProfile objects. The map form sends every app and version in one request. The
 * single-app form wraps one pair in a map and returns the first parsed profile, or null when none
 * came back. parseResponse requires status 1 and an app_profiles object, and builds one profile
 * per key of that object.
 */
package com.meltelio.android.onavoid.client;

import android.content.Context;

import com.meltelio.android.common.client.IdentifiableClient;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.profile.CommunityAppProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommunityAppProfileFetcher extends IdentifiableClient {

	public CommunityAppProfileFetcher(final Context context) {
		super(context);
	}

	public List<CommunityAppProfile> fetch(final Map<String, String> appsAndVersions)
			throws Exception {

		Map<String, String> params = createAppNamesString(appsAndVersions);
		final byte[] response = this.post("app_profiles", params);

		return parseResponse(response);
	}

	public CommunityAppProfile fetch(final String appName, final String versionName)
			throws Exception {

		Map<String, String> appsAndVersions = new HashMap<String, String>();
		appsAndVersions.put(appName, versionName);

		List<CommunityAppProfile> profiles = fetch(appsAndVersions);

		return ((profiles.size() > 0) ? profiles.get(0) : null);
	}

	private static Map<String, String> createAppNamesString(final Map<String, String> appsAndVersions) {

		Map<String, String> params = new HashMap<String, String>();

		for (String appName: appsAndVersions.keySet()) {
			String versionName = appsAndVersions.get(appName);
			// Each pair becomes its own query parameter; for example, app com.x at version 1.2
			// gives apps[com.x]=1.2. An empty map sends no app parameters.
			params.put(String.format("apps[%s]", appName), versionName);
		}
		return params;
	}

	private static List<CommunityAppProfile> parseResponse(final byte[] responseData)
			throws Exception {

		String jsonString = new String(responseData, "latin1");
		Logger.i("jsonString=" + jsonString);

		// Unlike EventNotifier, a reply that isn't JSON is not wrapped here and surfaces as the
		// JSONException itself.
		JSONObject jsonResponse = new JSONObject(jsonString);

			// The reply is rejected if either key is missing, before status is read.
			if (!jsonResponse.has("status") || !jsonResponse.has("app_profiles")) {
				throw new IOException("Invalid response!");
			}

			if (jsonResponse.getInt("status") != 1) {
				throw new IOException("Request failed!");
			}

			JSONObject appsMap = jsonResponse.getJSONObject("app_profiles");
			List<CommunityAppProfile> profiles = new ArrayList<CommunityAppProfile>();

			// names() is null when app_profiles is an empty object, and then an empty list is
			// returned.
			if (null != appsMap.names()) {
				for (int i = 0; i < appsMap.names().length(); i++) {
					String appName = appsMap.names().getString(i);
					Logger.i("appName=" + appName);
					JSONObject appInfo = appsMap.getJSONObject(appName);
					CommunityAppProfile profile = new CommunityAppProfile(appInfo);
					profiles.add(profile);
					Logger.ifmt("Added CommunityAppProfile for %s (%s): rating=%d, avg_bytes=%d", profile.packageName, profile.version, profile.meltelioRating, profile.averageBytesPerDay);
				}
			}

			return profiles;
	}
}
