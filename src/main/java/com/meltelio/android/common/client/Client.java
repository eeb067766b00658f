package com.meltelio.android.common.client;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.network.NetworkUtils;
import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Client extends ClientInterface {
	
	public static final Uri STAGING_SERVER_URI = Uri.parse("http://staging.vendor.example:80/app/v2");
	public static final Uri RAILS_SERVER_URI = Uri.parse("http://rails.internal.example:3001/app/v2");
	public static final Uri OPERATIONAL_SERVER_URI = Uri.parse("https://r.vendor.example:443/app/v2");
	
	public static final Uri SERVER_URI = OPERATIONAL_SERVER_URI;
	
	public static final String VERSION = "v";
	public static final String COMPRESSION = "compression";
	public static final String NETWORK = "network";
	
	protected final Context context;
	
	
	
	public Client(final Context context) {
		this.context = context;
	}
	
	public static String getClientVersion() {
		return VersionInfo.instance().getClientVersion();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meltelio.android.common.client.ClientInterface#post(java.lang.String, java.util.Map, byte[])
	 */
	@Override
	public byte[] post(final String serviceName, final Map<String, String> parameters, final byte[] body) throws IOException {
		return Client.this.post(serviceName, parameters, body, true);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.meltelio.android.common.client.ClientInterface#post(java.lang.String, java.util.Map, java.lang.String)
	 */
	@Override
	public byte[] post(final String serviceName, final Map<String, String> parameters, final String body) throws IOException {
		return Client.this.post(serviceName, parameters, body.getBytes("latin1"), false);
	}
	
	
	/**
	 * Sends a POST request to the given service.
	 * Returns the raw response data.
	 * @param serviceNameUrl Name of the service, appended to the server URI path.
	 * @param parameters Parameters to be attached to the URI query, like http://foo.bar/biz?param1=value1&param2=value2 etc.
	 * @param body Body of the request. Set to null to send no body.
	 * @param isBinary Should the body be handled as a binary buffer?
	 * @return The response body.
	 * @throws IOException If no response was received or the response code isn't 200.
	 */
	private byte[] post(final String serviceNameUrl, final Map<String, String> parameters, final byte[] body, final boolean isBinary) throws IOException {
		parameters.put(VERSION, getClientVersion());
		
		if (AppConsts.getInstance().shouldCompress()) {
			parameters.put(COMPRESSION, "1");
		}
		
		// Add network information
		try {
			parameters.put(NETWORK, NetworkUtils.getNetworkType(this.context).toString());
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
		
		final Uri uri = this.uriForService(serviceNameUrl, parameters);
		Logger.ifmt("uri=%s", uri);
		final HttpPost request = new HttpPost(uri.toString());
		
		// Add body, if exists.
		if (body != null) {
			Logger.i("Adding body of " + body.length + " bytes.");
			
			if (isBinary) {
				request.addHeader("Content-Type", "application/octet-stream");
				request.addHeader("Content-Transfer-Encoding", "base64");
				request.setEntity(this.prepareBase64Entity(body));
			} else {
				request.addHeader("Content-Type", "application/x-www-form-urlencoded");
				request.setEntity(new ByteArrayEntity(body));
			}
		}
		
		// The request is executed on a separate thread, which is waited for here.
		final HttpClientThread httpClientThread = new HttpClientThread(request);
		
		try {
			Logger.i("Starting the httpClientThread and waiting for it...");
			httpClientThread.start();
			httpClientThread.join(60000); // Wait a maximum of 60 seconds for the thread to return
			
			if (httpClientThread.isAlive()) {
				Logger.wfmt("httpClientThread is still alive: '%s'", httpClientThread.getState());
				request.abort();
			}
			
			Logger.i("Done waiting");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			request.abort();
			throw new InterruptedIOException("Client.postHttpEntity() - Interrupted while waiting for the server response");
		} catch (Exception e) {
			Logger.w("Failed sending the HTTP request");
		}
		
		if (!httpClientThread.succeeded()) {
			Logger.i("httpClientThread has failed");
			throw new IOException("Client.postHttpEntity() - Failed getting a response from the server!");
		}
		
		Logger.i("httpClientThread Succeeded. Retrieving details..");
		final StatusLine status = httpClientThread.getStatusLine();
		
		Logger.i("Response code: " + (status == null ? "null" : status.getStatusCode()));
		
		if ((status == null) || (status.getStatusCode() != 200)) {
			throw new IOException("Client.postHttpEntity() - Got response code " + (status == null ? "null" : status.getStatusCode()));
		}
		
		final byte[] responseData = httpClientThread.getResponseData();
		Logger.ifmt("Response data is %d bytes long.", responseData.length);
		return responseData;
	}
	
	
	/**
	 * Generates a URI for the given service name and the given query parameters.
	 */
	private Uri uriForService(final String serviceName, final Map<String, String> parameters) {
		Uri serverUri;
		
		if (VersionInfo.INTERNAL_VERSION) {
			serverUri = SERVER_URI;
		} else {
			serverUri = OPERATIONAL_SERVER_URI;
		}
		
		final Uri.Builder uriBuilder = serverUri.buildUpon().appendPath(serviceName);

		for (final Map.Entry<String, String> param : parameters.entrySet()) {
			uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
		}
		
		return uriBuilder.build();
	}
	
	
	/**
	 * Converts the given byte array into a base64 http entity.
	 */
	private HttpEntity prepareBase64Entity(final byte[] postData) throws IOException {
		// Encoding data to base64
		final byte[] base64Encoded = Base64.encode(postData, Base64.NO_WRAP);
		Logger.i("http base64Encoded is " + base64Encoded.length + " bytes.");
		return new ByteArrayEntity(base64Encoded);
	}
	
	
	private class HttpClientThread extends Thread {
		
		private HttpPost request;
		private volatile boolean succeeded;
		private volatile StatusLine respStatusLine;
		private volatile byte[] respData;
		
		public HttpClientThread(final HttpPost request) {
			this.request = request;
			this.succeeded = false;
			this.respStatusLine = null;
			this.respData = new byte[0];
		}
		
		
		@Override
		public void run() {
			final HttpClient httpclient = new DefaultHttpClient();
			try {
				Logger.i("Sending the request...");
				final HttpResponse resp = httpclient.execute(this.request);
				
				Logger.i("Got a response");
				this.respStatusLine = resp.getStatusLine();
				this.respData = EntityUtils.toByteArray(resp.getEntity()); // Will also consume the entity
				this.succeeded = true;
				Logger.i("Done");
			} catch (IOException e) {
				ExceptionLogger.logException(e);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		public boolean succeeded() {
			return this.succeeded;
		}
		
		public StatusLine getStatusLine() {
			return this.respStatusLine;
		}
		
		public byte[] getResponseData() {
			return this.respData;
		}
		
	}
	
}
