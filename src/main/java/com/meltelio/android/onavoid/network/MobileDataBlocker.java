package com.meltelio.android.onavoid.network;

/**
 * Blocking and unblocking are idempotent; calling either a second time still reports success.
 */
public interface MobileDataBlocker {

    boolean isMobileDataBlocked();

    /**
     * Blocks all mobile data.
     *
     * @return false on failure, true on success or if already blocked.
     */
    boolean blockMobileData();

    /**
     * Un-blocks all mobile data.
     *
     * @return false on failure, true on success or if already un-blocked.
     */
    boolean unblockMobileData();
}
