package com.meltelio.android.onavoid.service.proxy.cache;

/**
 * Makes decisions about which request-response pairs should be saved in the persistent cache.
 */
public class SuperCacheDecisions {
    /**
     * Determine if an HTTP request + response pair should be saved to cache.
     */
    public static boolean shouldSaveResponse(HttpRequest request, HttpResponse response) {
        // TODO - handle other parameters of HTTP headers
       return !isHeaderFieldEqualTo(request, "Cache-Control", "no-store") &&
        	  !isHeaderFieldEqualTo(response, "Cache-Control", "no-store") &&
        	  !isHeaderFieldEqualTo(response, "Meltelio-Cache-Control", "no-store");
    }

    /**
     * Compares the whole value, case-sensitively. "No-Store" or "no-store, private" does not
     * count, and a missing header never matches.
     */
    private static boolean isHeaderFieldEqualTo(HttpMessage message, String fieldName, String fieldValue) {
    	assert(fieldValue != null);
    	return (fieldValue.equals(message.getHeaders().get(fieldName)));
    }

}
