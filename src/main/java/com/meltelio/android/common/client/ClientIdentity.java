package com.meltelio.android.common.client;

import com.google.common.io.BaseEncoding;

import java.security.SecureRandom;

/**
 * The pair the server knows this install by: a public id, sent openly, and a secret that goes
 * with it. Both are plain strings; neither is ever null when built by getRandom().
 */
public class ClientIdentity {

    private static final SecureRandom random = new SecureRandom();

    public final String publicId;
    public final String secret;

    public ClientIdentity(String publicId, String secret) {
        this.publicId = publicId;
        this.secret = secret;
    }

    /**
     * A new identity from a secure random source: 16 bytes for the public id and 32 for the
     * secret, each as lower-case hex (32 and 64 characters).
     */
    public static ClientIdentity getRandom() {
        return new ClientIdentity(randomHex(16), randomHex(32));
    }

    private static String randomHex(int numBytes) {
        byte[] bytes = new byte[numBytes];
        random.nextBytes(bytes);
        return BaseEncoding.base16().lowerCase().encode(bytes);
    }
}
