/*
 * Posts events to the web API's notify_events action as a form-encoded body and treats anything
 * but a JSON reply with status 1 as failure, throwing so the caller can retry.
 */
package com.meltelio.android.common.client.event;

import android.content.Context;

import com.google.gson.Gson;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.client.WebApiClient;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiEventNotifier implements EventNotifier {
	private final Gson gson = new Gson();
	protected final Context context;

	public WebApiEventNotifier(Context context) {
		this.context = context;
	}

	@Override
	public void notifyEvents(List<Event> events) throws Exception {
		final String body = serializeEvents(events);
		byte[] bytes = DaggerInjector.graph().get(WebApiClient.class)
				.appendAppAction("notify_events")
				.appendQuery("new", "1")
				.appendPid()
				.setFormUrlEncodedBody(body)
				.doBlocking("POST");
		parseResponse(bytes);
	}

	private String serializeEvents(List<Event> events) throws Exception {
		JSONObject jso = new JSONObject();
		// Device fields go out as empty strings; only "v" carries a value, the app's
		// about-version.
		jso.put("mcc", "");
		jso.put("model", "");
		jso.put("mnc", "");
		jso.put("systemName", "");
		jso.put("carrier_name", "");
		jso.put("lang", "");
		jso.put("v", VersionInfo.instance().getAboutVersion());
		JSONArray jsa = new JSONArray();
		for(int i = 0; i < events.size(); ++i) {
			// Each element is the event's JSON as a string, so notifications is an array of
			// strings, not objects; Gson skips the transient type and instant fields.
			jsa.put(i, gson.toJson(events.get(i)));
		}
		jso.put("notifications", jsa);
		String requestString = "data="
				+ URLEncoder.encode(jso.toString(), "UTF-8");
		Logger.i("requestString=" + requestString);
		return requestString;
	}

	private void parseResponse(byte[] bytes) throws IOException {
		String jsonString = new String(bytes, "latin1");
		Logger.i("jsonString=" + jsonString);
		try {
			JSONObject jso = new JSONObject(jsonString);
			if(!jso.has("status")) {
				throw new IOException("Invalid response!");
			}
			else {
				// A reply that is not JSON, lacks status, has a non-integer status or has any
				// status other than 1 ends in IOException.
				final int status = jso.getInt("status");
				if(1 == status) {
					return;
				}
				else {
					throw new IOException("Request failed!");
				}
			}
		} catch (JSONException e) {
			// invalid response
			throw new IOException("JSONException");
		}
	}
	
}
