/*
 * Constants shared by the proxy: two charsets and the header names for session, app and user IDs.
 */
package com.meltelio.android.onavoid.service.proxy;

import java.nio.charset.Charset;

public class ProxyConsts {
    /**
     * Latin-1 maps each byte to exactly one char.
     */
    public static final Charset SAFE_CHARSET = Charset.forName("latin1");
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static final String MELTELIO_SESSION_ID_HEADER = "X-Session";
    public static final String MELTELIO_APP_ID_HEADER = "X-Meltelio-App-ID";
    public static final String MELTELIO_USER_ID_HEADER = "X-Meltelio-ID";
}
