/*
 * Updates a persistent message under an id, or cancels that id.
 */
package com.meltelio.android.onavoid.utils;

public interface NotificationManagerWrapper {

    public void updatePersistent(int id, String msg);

    public void cancel(int id);

}
