package com.meltelio.android.common.storage;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.meltelio.android.common.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * One value kept as text in its own small file, named after the key, in the app's files dir.
 * Nothing is cached, so every read sees the last write made by any process of the app. A missing
 * or unreadable file reads as absent.
 */
public class FileBackedPreference {

    private final File file;

    public FileBackedPreference(Context context, String key) {
        this.file = context.getFileStreamPath(key);
    }

    public static FileBackedPreference allowMarketResearch(Context context) {
        return new FileBackedPreference(context, "allow_market_research");
    }

    public static FileBackedPreference localVpnState(Context context) {
        return new FileBackedPreference(context, "local_vpn_state");
    }

    public static FileBackedPreference shouldNotifyWhenSavingsAreOff(Context context) {
        return new FileBackedPreference(context, "should_notify_when_savings_are_off");
    }

    public static FileBackedPreference isLocalCacheEnabled(Context context) {
        return new FileBackedPreference(context, "is_local_cache_enabled");
    }

    public static FileBackedPreference maxCacheSizeSetByUser(Context context) {
        return new FileBackedPreference(context, "max_cache_size_set_by_user");
    }

    public static FileBackedPreference isVpnEnabledOnWifi(Context context) {
        return new FileBackedPreference(context, "is_vpn_enabled_on_wifi");
    }

    public static FileBackedPreference isVpnConnected(Context context) {
        return new FileBackedPreference(context, "is_vpn_connected");
    }

    public static FileBackedPreference registrationVersion(Context context) {
        return new FileBackedPreference(context, "registration_version");
    }

    public static FileBackedPreference shouldShowRegistrationDialog(Context context) {
        return new FileBackedPreference(context, "should_show_registration_dialog");
    }

    public static FileBackedPreference shouldShowIntroductionScreen(Context context) {
        return new FileBackedPreference(context, "should_show_introduction_screen");
    }

    public static FileBackedPreference acceptedTermsOfService(Context context) {
        return new FileBackedPreference(context, "accepted_terms_of_service");
    }

    public Optional<Boolean> getBoolean() {
        Optional<String> value = getString();
        return value.isPresent() ? Optional.of(Boolean.parseBoolean(value.get())) : Optional.<Boolean>absent();
    }

    public boolean getBoolean(boolean defaultValue) {
        return getBoolean().or(defaultValue);
    }

    public void setBoolean(boolean value) {
        setString(Boolean.toString(value));
    }

    /**
     * Text that is not a number reads as absent.
     */
    public Optional<Integer> getInt() {
        Optional<String> value = getString();
        try {
            return value.isPresent() ? Optional.of(Integer.parseInt(value.get())) : Optional.<Integer>absent();
        } catch (NumberFormatException e) {
            Logger.wfmt("%s holds no int: %s", file.getName(), e);
            return Optional.absent();
        }
    }

    public void setInt(int value) {
        setString(Integer.toString(value));
    }

    /**
     * Text that is not a number reads as absent.
     */
    public Optional<Long> getLong() {
        Optional<String> value = getString();
        try {
            return value.isPresent() ? Optional.of(Long.parseLong(value.get())) : Optional.<Long>absent();
        } catch (NumberFormatException e) {
            Logger.wfmt("%s holds no long: %s", file.getName(), e);
            return Optional.absent();
        }
    }

    public void setLong(long value) {
        setString(Long.toString(value));
    }

    /**
     * The value stored as epoch milliseconds; with none stored this is a Date at -1 ms.
     */
    public Date getDate() {
        return new Date(getLong().or(-1L));
    }

    public Optional<String> getString() {
        if (!file.exists()) {
            return Optional.absent();
        }
        try {
            return Optional.of(Files.toString(file, Charsets.UTF_8));
        } catch (IOException e) {
            Logger.e(e, "Cannot read " + file.getName());
            return Optional.absent();
        }
    }

    /**
     * Writes a temporary file next to the target and renames it over the target, so a reader in
     * another process sees either the old value or the new one, never a partly written file. A
     * failed write is logged and leaves the old value.
     */
    public void setString(String value) {
        File temp = null;
        try {
            temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            Files.write(value, temp, Charsets.UTF_8);
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp.getName() + " to " + file.getName());
            }
        } catch (IOException e) {
            Logger.e(e, "Cannot write " + file.getName());
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Removes the stored value, so later reads are absent.
     */
    public void delete() {
        file.delete();
    }
}
