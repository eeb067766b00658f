package com.meltelio.android.common.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Makes random tokens, written as base-32 digits, to tell apart things such as sessions.
 */
public class RandomTokenGenerator {
    private final SecureRandom random = new SecureRandom();

    /**
     * @return a random number of up to {@code numBits} bits in base 32, so 64 bits give at most
     * 13 characters
     */
    public String nextTokenWithBits(int numBits) {
        return new BigInteger(numBits, random).toString(32);
    }
}
