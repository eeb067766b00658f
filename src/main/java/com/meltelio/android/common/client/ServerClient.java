/*
 * Builds and runs HTTP requests. Subclasses implement self() so that the fluent setters return the
 * concrete type. Callers chain path, query, header and body setters onto one shared Uri.Builder
 * and request state, then call doAsync or doBlocking. doAsync fixes the URI, then submits a task
 * that opens an OkHttp connection, applies the headers, method and body, and reads the whole
 * response. That task fails with IOException on any status other than 200. doBlocking waits on the
 * same future.
 */
package com.meltelio.android.common.client;

import android.net.Uri;
import android.util.Base64;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.escape.Escaper;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;
import com.google.common.io.OutputSupplier;
import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.gson.Gson;
import com.meltelio.android.common.FutureUtils;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MeltelioExecutors;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base for classes that create HTTP requests to the server and get back their responses.
 * Has an asynchronous and a blocking interface.
 */
public abstract class ServerClient<T extends ServerClient<T>> {
    /**
     * Built from the constructor's Uri through buildUpon, so appends change this builder and not
     * the caller's Uri.
     */
    protected final Uri.Builder builder;

    private final Eventer eventer;

    /**
     * One Gson instance is shared by every client and encodes the JSON bodies.
     */
    static private final Gson gson = new Gson();
    
    /**
     * Headers are kept in insertion order. When the same key is added twice, the later value is
     * the one sent, because setRequestProperty replaces earlier values for that key.
     */
    private final List<HeaderField> headerFields = Lists.newArrayList();
    /**
     * When absent, no body is written. Each setBody call replaces the previous body.
     */
    private Optional<byte[]> body = Optional.absent();

    protected ServerClient(Eventer eventer, Uri uri) {
        this.eventer = eventer;
        this.builder = uri.buildUpon();
    }

    /**
     * Subclasses return this, typed as T, so chained calls keep the subclass type.
     */
    protected abstract T self();

    public T appendPath(String newSegment) {
        builder.appendPath(newSegment);
        return self();
    }

    /**
     * Uri.Builder encodes the key and value and keeps duplicates, so adding the same key twice
     * sends both values.
     */
    public T appendQuery(String key, String value) {
        builder.appendQueryParameter(key, value);
        return self();
    }

    public T setBody(byte[] body) {
        Preconditions.checkNotNull(body);
        this.body = Optional.of(body);
        return self();
    }

    public T setBody(String body) {
        // Strings are always sent as UTF-8 bytes.
        return setBody(body.getBytes(Charsets.UTF_8));
    }

    /**
     * Json-encodes an object as {@code o}, sets the encoded string as the body, and
     * sets the Content-Type to "application/json".
     */
    public T setJsonBody(Object o) {
        Preconditions.checkNotNull(o);
        String jsonString = gson.toJson(o);
        // Each call adds another Content-Type entry. If another body setter ran first, the last
        // Content-Type applied to the connection is the one sent.
        return addRequestHeader("Content-Type", "application/json")
                .setBody(jsonString);
    }

    public T setBase64Body(byte[] body) {
        Preconditions.checkNotNull(body);
        // The caller passes raw bytes. The body sent is Base64 text with no line breaks, and the
        // two headers describe that encoding.
        return addRequestHeader("Content-Type", "application/octet-stream").
                addRequestHeader("Content-Transfer-Encoding", "base64").
                setBody(Base64.encode(body, Base64.NO_WRAP));
    }

    public T setFormUrlEncodedBody(String body) {
        Preconditions.checkNotNull(body);
        return addRequestHeader("Content-Type", "application/x-www-form-urlencoded").
                setBody(body);
    }
    
    public T setFormUrlEncodedBody(Map<String, String> map) {
        Preconditions.checkNotNull(map);
        // Form escaping turns spaces into plus signs. For example, {"a": "x y", "b": "1"} becomes
        // a=x+y&b=1, with the pairs in the map's iteration order.
        Escaper escaper = UrlEscapers.urlFormParameterEscaper();
        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator(); iter.hasNext();) {
            
            Map.Entry<String, String> entry = iter.next();
            sb.append(escaper.escape(entry.getKey()));
            sb.append('=');
            sb.append(escaper.escape(entry.getValue()));
            // The ampersand goes only between entries. An empty map therefore gives an empty body,
            // with the form Content-Type still set.
            if (iter.hasNext()) {
                sb.append('&');
            }
        }
        return addRequestHeader("Content-Type", "application/x-www-form-urlencoded").
                setBody(sb.toString());
    }

    public T appendQueryArray(String key, List<String> values) {
        // Repeats the key with a [] suffix for each value. For example, "ids" with ["1","2"] adds
        // ids[]=1 and ids[]=2, with the brackets percent-encoded by Uri.Builder. An empty list
        // adds nothing.
        String arrayKey = key + "[]";
        for (String value : values) {
            builder.appendQueryParameter(arrayKey, value);
        }
        return self();
    }

    public T appendQueryParameters(Map<String, String> parameters) {
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return self();

    }

    public T addRequestHeader(String key, String value) {
        headerFields.add(new HeaderField(key, value));
        return self();
    }

    public CheckedFuture<byte[], IOException> doAsync(final String method) {
        return doAsync(method, MeltelioExecutors.CACHED_EXECUTOR);
    }

    public CheckedFuture<byte[], IOException> doAsync(final String method,
            ListeningExecutorService executor) {
        // The URI is fixed at this point. Headers and body, however, are read inside the task when
        // it runs, so changes made to them after this call can still reach the request.
        final Uri uri = Preconditions.checkNotNull(builder.build());
        Stopwatch requestStopwatch = Stopwatch.createStarted();
        final RequestLoggingParams loggingParams = new RequestLoggingParams();
        ListenableFuture<byte[]> response = executor.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws IOException {
                URL url = new URL(uri.toString());
                Logger.dfmt("url=%s", url);

                Logger.dfmt("path=%s, started", url.getPath());
                OkHttpClient client = OkHttpHelper.createClient();
                HttpURLConnection connection = client.open(url);
                // Connecting and reading each time out after 60000 ms, which is 60 seconds; a
                // timeout fails the future with an IOException.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                for (HeaderField headerField : headerFields) {
                    connection.setRequestProperty(headerField.key, headerField.value);
                }
                // setRequestMethod throws a ProtocolException, which is an IOException, for a
                // method name the connection does not accept.
                connection.setRequestMethod(method);
                if (body.isPresent()) {
                    int bodyLength = body.get().length;
                    Logger.d("Adding body of " + bodyLength + " bytes.");
                    loggingParams.requestBodybytes = bodyLength;
                    // The body is written through the connection's output stream before the
                    // response is requested below.
                    ByteStreams.write(body.get(), asOutputSupplier(connection));
                }
                // The whole response body is buffered in memory before the status check, so a
                // rejected response has still been read in full.
                byte[] responseBody = ByteStreams.toByteArray(asInputSupplier(connection));
                loggingParams.responseBodyBytes = responseBody.length;
                Logger.dfmt("path=%s, finished", url.getPath());
                Logger.dfmt("url=%s, request done: " +
                                "http_status_code=%s, " +
                                "http_status_message=%s, " +
                                "response_body_size=%s bytes",
                        url,
                        connection.getResponseCode(),
                        connection.getResponseMessage(),
                        responseBody.length);
                // Any status other than 200 fails the future, including other 2xx codes such as
                // 204, even after the body was read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(String.format("Got an error from the server, status=%s, message=%s", connection.getResponseCode(), connection.getResponseMessage()));
                }
                return responseBody;
            }
        });
        Futures.addCallback(response, new FutureCallback<byte[]>() {

            @Override
            public void onSuccess(byte[] result) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        // Callers get a CheckedFuture whose checkedGet reports failures as IOException.
        return FutureUtils.withCheckedIOException(response);
    }

    public byte[] doBlocking(final String method) throws IOException {
        // Waits on the calling thread while the request itself runs on the shared cached executor.
        return doAsync(method).checkedGet();
    }

    /**
     * Lets ByteStreams open the connection's stream only when it copies, and close it afterwards.
     */
    private OutputSupplier<OutputStream> asOutputSupplier(final HttpURLConnection connection) {
        return new OutputSupplier<OutputStream>() {
            @Override
            public OutputStream getOutput() throws IOException {
                return connection.getOutputStream();
            }
        };
    }

    private InputSupplier<InputStream> asInputSupplier(final HttpURLConnection connection) {
        return new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                return connection.getInputStream();
            }
        };
    }

    /**
     * Translates a boolean to the string representation used in boolean query 
     * parameters.
     */
    public static String stringFromBoolean(boolean state) {
        // true gives "1" and false gives "0".
        return state ? "1" : "0";
    }
    /**
     * A plain key/value pair. A list of these keeps every added header, including repeated keys.
     */
    private static class HeaderField {
        public final String key;
        public final String value;

        private HeaderField(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Byte counts of the request and response bodies, filled in by the request task.
     */
    private static class RequestLoggingParams {
        public long requestBodybytes;
        public long responseBodyBytes;
        public RequestLoggingParams() {
            requestBodybytes = 0L;
            responseBodyBytes = 0L;
        }
    }
}
