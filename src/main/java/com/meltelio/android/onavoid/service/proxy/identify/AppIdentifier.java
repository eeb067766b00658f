/*
 * Maps a proxied socket to a 'package:version' label for the app that owns its connection, or to
 * 'unknown'. identifyBySocket takes the socket's port, asks queryUID for the owning UID from a
 * port-to-UID table that NetstatFetcher refills from the kernel's TCP tables, and turns the UID
 * into a name through the package manager. When a lookup misses, the UID found most recently is
 * reused if it came from at least three consecutive successful lookups, the last one within five
 * seconds. The table, its fetch time and that streak are instance fields updated without locking.
 */
package com.meltelio.android.onavoid.service.proxy.identify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltelio.android.common.utils.ExceptionLogger;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.vpn.ErrorStorage;

import java.net.Socket;

public class AppIdentifier {
    public final static String DEFAULT_APP_NAME = "unknown";
    private PackageManager packageManager;
    private NetstatTable portNetstatHash;
    private long lastNetstatTime;
    private NetstatFetcher netstatFetcher;
    private Integer lastFoundUid;
    private int lastFoundUidCount;
    private long lastFoundUidTime;

    public AppIdentifier(Context context) {
        Logger.i("Constructed");
        packageManager = context.getPackageManager();
        lastNetstatTime = 0;
        portNetstatHash = new NetstatTable();
        netstatFetcher = new NetstatFetcher();
        lastFoundUid = null;
        lastFoundUidCount = 0;
        lastFoundUidTime = 0;
    }

    public String identifyBySocket(Socket socket) {
        String retVal = DEFAULT_APP_NAME;
        // getPort returns the peer's port, and that number is what gets looked up among local
        // ports in the table; any exception below leaves the result 'unknown'.
        int localPort = socket.getPort();

        try {
            long now;
            Integer uid = null;
            uid = queryUID(localPort);

            // A hit extends the streak when it repeats the previous UID and restarts it at 1
            // otherwise; the timestamp moves only on hits.
            if (uid != null) {
                if (uid.equals(lastFoundUid))
                    ++lastFoundUidCount;
                else {
                    lastFoundUid = uid;
                    lastFoundUidCount = 1;
                }

                lastFoundUidTime = now = System.currentTimeMillis();
            } else {
                now = System.currentTimeMillis();
                // Misses do not reset the streak: after hits for UID 10050 at counts 1, 2, 3, a
                // miss 2000 ms after the third hit reuses 10050, while a miss 6000 ms after it
                // gives 'unknown'.
                boolean isCacheValid =  (lastFoundUidCount >= 3) && ((now - lastFoundUidTime) <= 5000);

                if (isCacheValid) {
                    uid = lastFoundUid;

                    Logger.dfmt("Using a valid cache for localPort=%d (lastFoundUid=%d, count=%d, time=%d)",
                                localPort, lastFoundUid, lastFoundUidCount, now - lastFoundUidTime);
                } else {
                    Logger.wfmt("localPort %d couldn't be found (lastFoundUid=%d, count=%d, time=%d)",
                                localPort, lastFoundUid, lastFoundUidCount, now - lastFoundUidTime);
                    ErrorStorage.incrementCounter(ErrorStorage.ErrorType.APP_IDENTIFIER_UNKNOWN_PORT);
                }
            }

            // Find app by UID. Will get "unknown" unless uid is !null
            if (uid != null)
                retVal = uidToAppName(uid);
       	} catch (Exception e) {
            Logger.wfmt("Exception caught when tried to identify local port %d", localPort);
            ExceptionLogger.logException(e);
       	}

        return retVal;
    }

    /**
     * Query the app identifier to get the UID of the socket.
     *
     * @param localPort
     * @return The UID or null if it couldn't be found.
     */
    private Integer queryUID(Integer localPort) {
        Integer uidResult = null;

        try {
            // -1 is the table's empty marker. A port outside 0 to 65535 indexes past the table's
            // array; the exception is logged and null returned.
            int uid = portNetstatHash.get(localPort);
            long now = System.currentTimeMillis();
            // lastNetstatTime starts at 0, so the first query always refetches; after that the
            // table is reread when the port is absent or the last read is more than 5000 ms old.
            boolean needToRefetch = (now - lastNetstatTime > 5000);

            if (uid == -1 || needToRefetch) {
                // clear allocates a fresh table, so entries from a previous fetch do not survive
                // into the new one.
                portNetstatHash.clear();
                netstatFetcher.getTcpLocalPortUIDs(portNetstatHash);
                lastNetstatTime = now;
                uid = portNetstatHash.get(localPort);
            }

            if (uid != -1) {
                uidResult = uid;
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }

        return uidResult;
    }

    private String uidToAppName(int uid) {
        // Null means no package is known for the UID, which yields 'unknown'.
        String appName = packageManager.getNameForUid(uid);

        if (appName == null)
            appName = DEFAULT_APP_NAME;
        else {
            String versionName = "";

            try {
                PackageInfo pi = packageManager.getPackageInfo(appName, PackageManager.GET_META_DATA);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // It's OK.
            }

            // Anything from the first colon on is dropped, so 'pkg.name:1000' becomes 'pkg.name';
            // with version '2.1' the result is 'pkg.name:2.1', and without package info it ends in
            // a bare colon.
            if (appName.contains(":"))
                appName = appName.substring(0, appName.indexOf(":"));

            appName = String.format("%s:%s", appName, versionName);
        }

        return appName;
    }
}
