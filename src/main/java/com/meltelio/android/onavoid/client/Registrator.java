/*
 * Registers the device with the register service, sending build details, a device id and carrier
 * details as query parameters. The reply becomes a client identity plus optional compression
 * settings. Unlike the other fetchers, this class extends Client directly rather than
 * IdentifiableClient. parseResponse returns null instead of throwing when the status isn't 1 or a
 * required key is missing, so callers must check for null.
 */
package com.meltelio.android.onavoid.client;

import android.content.Context;

import com.meltelio.android.common.client.Client;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.client.CompressionParameters;
import com.meltelio.android.common.utils.AndroidSpecs;
import com.meltelio.android.common.utils.AndroidUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MobileUtilsImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Registrator extends Client {

	/**
	 * This is a non-static inner class, so each instance is tied to a Registrator.
	 * compressionParameters stays null when the reply lacks phost or pport.
	 */
	public class RegistrationResult {
		public ClientIdentity clientIdentity;
		public CompressionParameters compressionParameters;
	}

	public Registrator(final Context context) {
		super(context);
	}

	public RegistrationResult registerDevice(final AndroidSpecs androidSpecs)
			throws Exception {

		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("type", "2");
		parameters.put("skip", "1");
		parameters.put("systemVersion", androidSpecs.versionRelease);

		parameters.put("version_incremental", androidSpecs.versionIncremental);
		parameters.put("version_sdk", androidSpecs.versionSdk);
		parameters.put("board", androidSpecs.board);
		parameters.put("brand", androidSpecs.brand);
		parameters.put("device", androidSpecs.device);
		parameters.put("build_id", androidSpecs.id);

		parameters.put("udid", AndroidUtils.getDeviceUid(this.context));
		// Each carrier value comes from a new MobileUtilsImpl built on the same context.
		parameters.put("carrier_name", new MobileUtilsImpl(this.context).getCarrierName());
		parameters.put("carrier_id", new MobileUtilsImpl(this.context).getCarrierId());
		parameters.put("carrier_country", new MobileUtilsImpl(this.context).getCarrierCountry());

		byte[] response = this.post("register", parameters);
		return parseResponse(response);
	}

	private RegistrationResult parseResponse(final byte[] response)
			throws Exception {
		RegistrationResult result = null;

		JSONObject responseJson = new JSONObject(new String(response, "latin1"));
		// The response carries the client secret, so only its keys are logged
		Logger.i("responseJson keys=" + responseJson.names());

		// A missing status is handled the same way as a failing one: a warning is logged and the
		// result stays null.
		if (!responseJson.has("status") || (responseJson.getInt("status") != 1)) {
			Logger.w("Request failed");
		} else {
			// pid, dpid and secret must all be present to build the ClientIdentity.
			if (!responseJson.has("pid") || !responseJson.has("dpid") || !responseJson.has("secret")) {
				Logger.w("Invalid response");
			} else {
				result = new RegistrationResult();

				result.clientIdentity = new ClientIdentity(
						responseJson.getString("pid"),
						responseJson.getString("dpid"),
						responseJson.getString("secret"));

				// Extract compression parameters if exists
				if (responseJson.has("phost") && responseJson.has("pport")) {
					// Compression settings need both host and port. pport must read as an int, or
					// getInt throws JSONException.
					result.compressionParameters = new CompressionParameters(
							responseJson.getString("phost"),
							responseJson.getInt("pport"));
				} else {
					Logger.w("No compression parameters received..");
				}
			}

		}

		return result;
	}

}
