/*
 * Reads system facts for diagnostics: JVM properties, the kernel version string, whether the tun
 * device and the VPN dialogs package are present, and a JSON snapshot that combines these with the
 * stored VPN state. Each reader catches its own failures and returns a placeholder or false
 * instead of throwing, so callers can use the results directly.
 */
package com.meltelio.android.common.utils;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.FileBackedPreference;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public class SystemUtils {
    private static String getProperty(String name) {
        String value;
        try {
            // The two-argument form already returns "unknown" for a missing property; the catch
            // covers exceptions such as a SecurityException.
            value = System.getProperty(name, "unknown");
        } catch (Exception e) {
            Logger.e(e);
            value = "unknown";
        }

        return value;
    }

    public static String getOsSystemProperties() {
        // Produces "name | version | arch", with "unknown" in any slot that could not be read.
        return getProperty("os.name") + " | " + getProperty("os.version") + " | "
                + getProperty("os.arch");
    }

    public static String getProcVersion() {
        String result;
        try {
            // The whole file is read and trimmed; on failure the error text itself is returned as
            // the value.
            result = Files.toString(new File("/proc/version"), Charsets.UTF_8).trim();
        } catch (Exception e) {
            result = "couldn't read /proc/version";
            Logger.e(e, result);
        }
        return result;
    }

    /**
     * Starts from the stored VPN state JSON (an empty object when none was stored) and adds device
     * and version fields. If a later put
     * throws JSONException, the fields already added are still returned. The error text is
     * returned only when parsing itself failed.
     */
    public static String getApplicationState(Context context) {
        JSONObject result = null;

        try {
            // The stored state must parse as a JSON object; any other text throws here and leaves
            // result null.
            result = new JSONObject(FileBackedPreference.localVpnState(context).getString().or("{}"));
            result.put("devTunExists", SystemUtils.tunDeviceExists() ? "yes" : "no");
            result.put("procVersion", SystemUtils.getProcVersion());
            result.put("appVersion", VersionInfo.instance().getSimpleVersion());
            result.put("broVersion", CommonSettings.getInstance().friendlyName().get());
        } catch (JSONException e) {
            Logger.e(e);
        }

        return result == null ? "[state extraction error]" : result.toString();
    }

    private static boolean fileExists(String path) {
        boolean result;
        try {
            // Any exception, including a SecurityException from the check, is treated as the file
            // being absent.
            result = (new File(path)).exists();
        } catch (Exception e) {
            Logger.e(e);
            result = false;
        }
        return result;
    }

    public static boolean tunDeviceExists() {
        return fileExists("/dev/tun");
    }

    public static boolean vpnDialogsApkExist() {
        return fileExists("/system/app/VpnDialogs.apk");
    }
}
