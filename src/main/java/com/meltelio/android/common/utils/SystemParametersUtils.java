/*
 * Collects device and app parameters once, at class load, into one immutable Parameters instance.
 * The static block reads the kernel version, app version, API level, model and two file-presence
 * checks, then builds Parameters. Its constructor derives three views of the same six values: a
 * map sorted by name, a single-quoted JSON-like string, and a Base64 SHA-1 of that string. Fields
 * are found by reflection over public non-transient fields, so a new public String field joins all
 * three views and a transient one stays out.
 */
package com.meltelio.android.common.utils;

import android.os.Build;

import com.google.common.base.Charsets;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.meltelio.android.common.VersionInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

public class SystemParametersUtils {
    private static final String PROC_VERSION;
    private static final String APP_VERSION;
    public final static Parameters PARAMETERS;

    public static class Parameters {
        public final String apiLevel;
        public final String model;
        public final String appVersion;
        public final String kernelVersion;
        public final String hasDevTun;
        public final String hasVpnDialogsApk;

        /**
         * Transient marks these derived fields so the reflective scan skips them and they never
         * feed into their own computation.
         */
        public final transient SortedMap<String, String> sortedMap;
        public final transient String json;
        public final transient String sha1;

        /**
         * Holds the public non-transient fields sorted by name; with the current fields the order
         * is apiLevel, appVersion, hasDevTun, hasVpnDialogsApk, kernelVersion, model.
         */
        private static final Field[] SORTED_FIELDS;

        private static Field[] getFields() {
            ArrayList<Field> sortedFields = new ArrayList<Field>();
            for (Field f : Parameters.class.getFields()) {
                if (!Modifier.isTransient(f.getModifiers()))
                    sortedFields.add(f);
            }

            Field[] fields = sortedFields.toArray(new Field[0]);
            // Class.getFields gives no ordering guarantee, so sorting by name keeps the map, the
            // JSON text and the hash the same across runs.
            Arrays.sort(fields, 0, fields.length, new Comparator<Field>() {
                @Override
                public int compare(Field lhs, Field rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            return fields;
        }

        static {
            SORTED_FIELDS = getFields();
        }

        public Parameters(
                int apiLevel, String model, String appVersion, String kernelVersion, String hasDevTun, String hasVpnDialogsApk,
                EncodingUtils base64utils) {

            super();
            this.apiLevel = Integer.toString(apiLevel);
            this.model = model;
            this.appVersion = appVersion;
            this.kernelVersion = kernelVersion;
            this.hasDevTun = hasDevTun;
            this.hasVpnDialogsApk = hasVpnDialogsApk;
            // These three must run after the six fields above are assigned, because they read the
            // fields reflectively and would otherwise see null.
            this.sortedMap = asSortedMap();
            this.json = asJson();
            this.sha1 = calcSha1(base64utils);
        }

        private String getFieldValue(Field f) {
            try {
                // The cast assumes every non-transient public field is a String; a field of
                // another type would throw ClassCastException here.
                String value = (String) f.get(this);
                return value;
            } catch (IllegalAccessException e) {
                // An access failure yields an empty value rather than aborting construction.
                return "";
            }
        }

        private SortedMap<String, String> asSortedMap() {
            SortedMap<String, String> result = new TreeMap<String, String>();
            for (Field f : SORTED_FIELDS) {
                result.put(f.getName(), getFieldValue(f));
            }

            return result;
        }

        private String asJson() {
            StringBuilder result = new StringBuilder("{");

            boolean first = true;
            for (Field f : SORTED_FIELDS) {
                if (first)
                    first = false;
                else
                    result.append(",");

                // Each entry is written as 'name':'value' separated by commas, e.g.
                // {'apiLevel':'21','appVersion':...}.
                result.append("'").append(f.getName()).append("':'")
                        .append(getFieldValue(f)).append("'");
            }
            result.append("}");
            return result.toString();
        }

        private String calcSha1(EncodingUtils base64utils) {
            Hasher sha1 = Hashing.sha1().newHasher();

            // The hash covers the UTF-8 bytes of the same text asJson returns, so any change in
            // the field set, order or values changes the digest.
            sha1.putString(asJson(), Charsets.UTF_8);

            byte[] hashBuffer = sha1.hash().asBytes();

            // The 20-byte SHA-1 digest is turned into text by the supplied encoder.
            return base64utils.encodeBase64(hashBuffer);
        }
    }

    static {
        // PROC_VERSION and APP_VERSION are assigned first because the Parameters constructor below
        // reads them; the two presence checks are passed as "yes" or "no" strings.
        PROC_VERSION = SystemUtils.getProcVersion();
        APP_VERSION = VersionInfo.instance().getSimpleVersion();
        PARAMETERS = new Parameters(Build.VERSION.SDK_INT, Build.MODEL, APP_VERSION, PROC_VERSION,
                SystemUtils.tunDeviceExists() ? "yes" : "no", SystemUtils.vpnDialogsApkExist() ? "yes" : "no",
                new EncodingUtils.AndroidEncodingUtils());
    }
}
