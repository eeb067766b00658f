/*
 * Sends one or more events to the notify_events service and checks the reply. notifyEvent wraps a
 * single event in a one-element list. notifyEvents builds the body with serializeEvents, posts it
 * with the fixed parameter new=1, and hands the raw reply to parseResponse. parseResponse throws
 * IOException unless the reply is a JSON object whose status is 1.
 */
package com.meltelio.android.common.client;

import android.content.Context;

import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.client.event.Event;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventNotifier extends IdentifiableClient {

	public EventNotifier(final Context context) {
		super(context);
	}

	public void notifyEvent(final Event e)
			throws Exception {

		final List<Event> l = new ArrayList<Event>(1);
		l.add(e);

		notifyEvents(l);
	}

	public void notifyEvents(final List<Event> events)
			throws Exception {

		final Map<String, String> params = new HashMap<String, String>();
		params.put("new", "1");

		final byte[] response = this.post("notify_events", params, serializeEvents(events));

		parseResponse(response);
	}

	private String serializeEvents(final List<Event> events)
			throws Exception {

		// The device fields are sent as empty strings; only v carries a value, the about version.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mcc", "");
		jsonObject.put("model", "");
		jsonObject.put("mnc", "");
		jsonObject.put("systemName", "");
		jsonObject.put("carrier_name", "");
		jsonObject.put("lang", "");
		jsonObject.put("v", VersionInfo.instance().getAboutVersion());

		JSONArray notifications = new JSONArray();

		for (int i=0;i<events.size();i++) {

			// Each event adds its own JSON object at the same index it has in the list, so the
			// order is kept.
			notifications.put(i, events.get(i).getJson());

		}
		jsonObject.put("notifications", notifications);

		// The JSON text is URL-encoded and prefixed with data=, so the whole body reads as one
		// form field.
		String requestString = "data=" + URLEncoder.encode(jsonObject.toString(), "UTF-8");
		Logger.i("requestString=" + requestString);

		return requestString;
	}

	private void parseResponse(final byte[] responseData) throws IOException {

		String jsonString = new String(responseData, "latin1");
		Logger.i("jsonString=" + jsonString);

		JSONObject jsonResponse;
		try {
			jsonResponse = new JSONObject(jsonString);

			if (!jsonResponse.has("status")) { throw new IOException("Invalid response!"); }

			if (jsonResponse.getInt("status") != 1) { throw new IOException("Request failed!"); }

		} catch (JSONException e) {
			// A reply that isn't a JSON object, or whose status isn't an int, is also reported as
			// IOException, so callers see one exception type for every bad reply.
			throw new IOException("JSONException");
		}
	}

}
