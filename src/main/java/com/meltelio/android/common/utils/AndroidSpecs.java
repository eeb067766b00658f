/*
 * Collects build, version and display details into a map keyed by AndroidSpecsKey, filled once in
 * the constructor from Build, the default display and the context's resources. Every write goes
 * through a put that drops null keys and values, so an unavailable field leaves its key absent
 * rather than mapped to null. Equality and hashing depend only on the map, and toJson and fromJson
 * convert the object through Gson.
 */
package com.meltelio.android.common.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.meltelio.android.common.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AndroidSpecs {
    private static final Gson gson = new Gson();
    /**
     * Gson writes these constant names as the JSON keys, so renaming one changes the output and
     * stops older JSON from mapping onto it.
     */
    public static enum AndroidSpecsKey {
        board,
        bootloader,
        brand,
        build_id,
        cpu_abi,
        cpu_abi2,
        device,
        display,
        fingerprint,
        hardware,
        host,
        manufacturer,
        model,
        product,
        radio,
        serial,
        tags,
        time,
        type,
        user,
        codename,
        versionIncremental,
        versionRelease,
        versionSdk,
        resolution,
        screenSize,
        locale,
        dpi
    }
    /**
     * The map is public and mutable; the public put applies the null filter, but direct writes to
     * the map do not.
     */
    public final Map<AndroidSpecsKey, String> specs = new HashMap<AndroidSpecsKey, String>();

    public AndroidSpecs(Context context) {
    	put(specs, AndroidSpecsKey.board, Build.BOARD);
        put(specs, AndroidSpecsKey.bootloader, Build.BOOTLOADER);
        put(specs, AndroidSpecsKey.brand, Build.BRAND);
        put(specs, AndroidSpecsKey.cpu_abi, Build.CPU_ABI);
        put(specs, AndroidSpecsKey.cpu_abi2, Build.CPU_ABI2);
        put(specs, AndroidSpecsKey.device, Build.DEVICE);
        put(specs, AndroidSpecsKey.display, Build.DISPLAY);
        put(specs, AndroidSpecsKey.fingerprint, Build.FINGERPRINT);

        String radio;
		// Below Ice Cream Sandwich the radio version comes from the Build.RADIO field, and from
		// that level on from getRadioVersion, which may return null and then leaves radio unset.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            radio = Build.RADIO;
        } else {
            radio = Build.getRadioVersion();
        }
        put(specs, AndroidSpecsKey.radio, radio);

        put(specs, AndroidSpecsKey.hardware, Build.HARDWARE);
        put(specs, AndroidSpecsKey.host, Build.HOST);
        put(specs, AndroidSpecsKey.build_id, Build.ID);
        put(specs, AndroidSpecsKey.manufacturer, Build.MANUFACTURER);
        put(specs, AndroidSpecsKey.model, Build.MODEL);
        put(specs, AndroidSpecsKey.product, Build.PRODUCT);
        put(specs, AndroidSpecsKey.serial, Build.SERIAL);
        put(specs, AndroidSpecsKey.tags, Build.TAGS);
        put(specs, AndroidSpecsKey.time, Long.toString(Build.TIME));
        put(specs, AndroidSpecsKey.type, Build.TYPE);
        put(specs, AndroidSpecsKey.user, Build.USER);

        put(specs, AndroidSpecsKey.codename, Build.VERSION.CODENAME);
        put(specs, AndroidSpecsKey.versionIncremental, Build.VERSION.INCREMENTAL);
        put(specs, AndroidSpecsKey.versionRelease, Build.VERSION.RELEASE);
        put(specs, AndroidSpecsKey.versionSdk, Integer.toString(Build.VERSION.SDK_INT));

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Point size = new Point();
        display.getMetrics(displayMetrics);
        // getRealSize is only called above Jelly Bean, so on older devices the map has no
        // resolution entry.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            display.getRealSize(size);
            // Converts the real size to the display's natural orientation, so the value does not
            // depend on how the device is held.
            rotatePointIfNeeded(size, display);
            put(specs, AndroidSpecsKey.resolution, String.format("%sx%s", size.x, size.y));
        }

        put(specs, AndroidSpecsKey.dpi, Integer.toString(displayMetrics.densityDpi));
        // The screen_size string comes from resources, so its value depends on which resource
        // qualifiers match the device.
        put(specs, AndroidSpecsKey.screenSize, context.getResources().getString(R.string.screen_size));
        put(specs, AndroidSpecsKey.locale, getLocale(context).toString());
    }

    /**
     * A null key or value is skipped without error, and any earlier entry for that key stays in
     * place.
     */
    private static void put(Map<AndroidSpecsKey, String> specs, AndroidSpecsKey key, String value) {
        if (key != null && value != null) {
            specs.put(key, value);
        }
    }

    public void put(AndroidSpecsKey key, String value) {
        put(specs, key, value);
    }

    public String get(AndroidSpecsKey key) {
        return specs.get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AndroidSpecs that = (AndroidSpecs) o;

        if (!specs.equals(that.specs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes each value's hash into the map hash; entries added through put always have
        // non-null values, which value.hashCode relies on.
        int result = specs.hashCode();
        for (String value : specs.values()) {
            result = 31 * result + (value.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        return toJson();
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static AndroidSpecs fromJson(String json) {
        // Null input gives null instead of reaching Gson.
        return json == null ? null : gson.fromJson(json, AndroidSpecs.class);
    }

    /**
     * Prefers the locale in the resources' configuration and falls back to the JVM default if that
     * lookup throws a runtime exception.
     */
    public static Locale getLocale(Context context) {
        Locale locale;
        try {
            locale = context.getResources().getConfiguration().locale;
        } catch (RuntimeException e) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Swaps width and height in place at a quarter turn: at ROTATION_90, x=1920 and y=1080 become
     * x=1080 and y=1920, while at 0 or 180 degrees the point is unchanged.
     */
    private static void rotatePointIfNeeded(Point point, Display display) {
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            int temp = point.x;
            point.x = point.y;
            point.y = temp;
        }
    }
}
