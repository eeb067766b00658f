/*
 * Decides, for one HTTP request, whether the cache may be consulted, whether a cached body may be
 * returned, and whether the response may be stored. shouldCheckCache and canResponseBeCached share
 * headersPreventCaching, applied to the request headers and to the response headers respectively.
 * cachedResponseCanBeUsed rejects conditional requests and bodies whose length disagrees with
 * Content-Length, then randomly forces a refresh. Every decision is logged at debug level with the
 * request URL appended.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

import android.util.Log;

import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class HttpCacheDecisions {

    private final static Locale US_LOCALE = Locale.US;

    /**
     * get is overridden to hand back the single Random created with this object, so every thread
     * draws from the same instance.
     */
    private static final ThreadLocal<Random> random = new ThreadLocal<Random>() {
        private Random instance = new Random();

        @Override
        public Random get() {
            return instance;
        }
    };

    public static HttpCacheDecisions createForRequest(HttpRequest request) {
        return new HttpCacheDecisions(request, Logger.NORMAL_LOG);
    }

    private final HttpRequest request;
    private final LogInterface log;

    public HttpCacheDecisions(HttpRequest request, LogInterface log) {
        this.request = request;
        this.log = log;
    }

    public boolean shouldCheckCache() {

        // Only HTTP/1.1 passes; e.g. a 1.0 or 2.0 request returns false.
        if ((request.getHttpMajorVersion() != 1) || (request.getHttpMinorVersion() != 1)) {

            log("HTTP version=%s.%s prevents checking cache",
                    request.getHttpMajorVersion(),
                    request.getHttpMinorVersion());

            return false;
        }

        if (request.getRequestType() != HttpRequest.HttpRequestType.GET) {
            log("verb prevents checking cache, verb=%s",
                    request.getRequestType());

            return false;
        }

        if (headersPreventCaching(request.getHeaders())) {
            log("HTTP headers prevent checking cache");
            return false;
        }

        log("cache can be checked");
        return true;
    }

    private boolean headersPreventCaching(Map<String, String> headers) {

        if (headers.containsKey("Pragma")) {
            log("Pragma field prevents caching, value=%s",
                    headers.get("Pragma"));
            return true;
        }

        String value = headers.get("Cache-Control");
        if (value == null) {
            return false;
        }

        String lowercaseValue = value.toLowerCase(US_LOCALE);
        // The whole lowercased value must equal one directive: "No-Store" matches, while
        // "no-cache, max-age=0" or "private" does not.
        if ("no-cache".equals(lowercaseValue) ||
                "no-store".equals(lowercaseValue)) {
            log("Cache-Control prevents caching, value=%s",
                    lowercaseValue);
            return true;
        }

        return false;
    }

    public boolean cachedResponseCanBeUsed(byte[] cacheData,
                                           Map<String, String> cacheHeaders,
                                           Date now) {

        // Both kinds of conditional request always go to the server; the two checks differ only in
        // their log message.
        if (isUnsupportedConditionalRequest()) {
            log("unsupported conditional request forces refresh");
            return false;
        }

        if (isConditionalRequest()) {
            log("conditional request forces refresh");
            return false;
        }

        if (!cacheResourceSizeSameAsContentLength(cacheData, cacheHeaders)) {
            // don't send back partial resources
            log("size mismatch forces refresh");
            return false;
        }

        // The random filter runs last, so it applies only to entries that passed every other
        // check.
        if (probabilityFilterForcesRefresh(cacheData, cacheHeaders)) {
            log("probability filter forces refresh");
            return false;
        }

        log("cached response can be used");
        return true;
    }

    public boolean canResponseBeCached(HttpResponse response) {

        if (request.getRequestType() != HttpRequest.HttpRequestType.GET) {
            log("verb prevents caching the response, verb=%s",
                    request.getRequestType());

            return false;
        }

        // Only 200 responses are stored; e.g. a 206 or 304 response is rejected.
        if (response.getStatusCode() != 200) {
            log("status prevents caching the response, status=%s",
                    response.getStatusCode());

            return false;
        }

        if (headersPreventCaching(response.getHeaders())) {
            log("HTTP headers prevent caching the response");
            return false;
        }

        log("response can be cached");
        return true;
    }

    private boolean cacheResourceSizeSameAsContentLength(byte[] cacheData,
                                                         Map<String, String> cacheHeaders) {
        // return true so the caller does not prevent using the cache in case the content
        // length header is absent
        String content_length = cacheHeaders.get("Content-Length");
        if (content_length == null) {
            return true;
        }

        int cacheDataLength = cacheData.length;
        long contentLengthHeader = HttpMessage.parseContentLength(content_length);

        // e.g. 1000 cached bytes with Content-Length 1200 give false, so a truncated body is not
        // served.
        if (cacheDataLength != contentLengthHeader) {
            log(
                    "size mismatch, data_length=%s, content_length_header=%s",
                    cacheDataLength,
                    contentLengthHeader);
            return false;
        }

        return true;
    }

    private boolean isUnsupportedConditionalRequest() {

        return (request.hasHeader("If-Range") ||
                request.hasHeader("If-Match") ||
                request.hasHeader("If-Unmodified-Since"));
    }

    private boolean isConditionalRequest() {

        return (request.hasHeader("If-None-Match") ||
                request.hasHeader("If-Modified-Since"));
    }

    /**
     * nextDouble lies in [0, 1), so refreshing when it is at least p keeps the cached response
     * with probability p; e.g. p = 0.2 refreshes about 80% of the time.
     */
    private boolean probabilityFilterForcesRefresh(byte[] cacheData, Map<String, String> cacheHeaders) {

        // refresh with the complement of the probability to use the cached response
        return (random.get().nextDouble() >= probabilityToUseCachedResponse(cacheData, cacheHeaders));
    }

    private double probabilityToUseCachedResponse(byte[] cacheData, Map<String, String> cacheHeaders) {

        String contentType = cacheHeaders.get("Content-Type");

        // A Content-Type starting with "image" (case-sensitive, e.g. "image/png") gives 0.9; any
        // other type, or none, gives 0.2.
        return ((contentType != null) && contentType.startsWith("image")) ? 0.9 : 0.2;
    }

    private void log(String format, Object... parameters) {

        // The shouldLog check skips String.format and the URL concatenation when debug logging is
        // off.
        if (log.shouldLog(Log.DEBUG)) {
            log.d(String.format(format, parameters) + ", url=" + request.getRequestUrl());
        }
    }
}
