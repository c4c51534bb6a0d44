package com.telnelia.datalock.inventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;

import com.telnelia.datalock.R;
import com.telnelia.datalock.model.preferences.Const;
import com.telnelia.datalock.model.preferences.LicenseType;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers shared by the DAOs, the views and the services.
 */
public final class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * Turns query arguments into the String[] that SQLite selections take.
     */
    public static String[] asArray(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    public static void closeSilent(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                L.w(TAG, "Exception on close", e);
            }
        }
    }

    /**
     * The edition is the package: the free one is published under a name ending in "free".
     */
    public static LicenseType getLicenseType(Context context) {
        // Any package name ending in "free" counts as the free edition; every other name is PAID.
        return context.getPackageName().endsWith("free") ? LicenseType.FREE : LicenseType.PAID;
    }

    /**
     * The app's own language, named by R.string.language, whatever the device's is.
     */
    public static Locale getLocale(Context context) {
        return new Locale(context.getString(R.string.language));
    }

    /**
     * Numbers are formatted in the app's own locale, so the digits match the rest of the app's
     * text.
     */
    public static String getString(Context context, int resId, Object... args) {
        return String.format(getLocale(context), context.getString(resId), args);
    }

    /**
     * Returns "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.w(TAG, "Can't read the version name", e);
            return "";
        }
    }

    /**
     * Sets both the JVM default and this context's resource configuration, so later formatting and
     * resource lookups both use the app's language.
     */
    public static void initLocale(Context context) {
        Locale locale = getLocale(context);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void initLocaleForActivity(Activity activity) {
        initLocale(activity);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * One element a line; a null list gives "null".
     */
    public static String listToString(List<String> lines) {
        if (lines == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * Opens the store page of the given edition.
     */
    public static void openInMarket(Context context, LicenseType licenseType) {
        // The paid edition's page is found from this package's own name; the free edition has a
        // fixed URL of its own.
        String url = licenseType.isFree() ? Const.MARKET_URL_FREE : "market://details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an Activity start the store.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the system's wireless and network settings, where mobile data is switched by hand.
     */
    public static void openSystemSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // NEW_TASK lets this be called from a service or receiver context too.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
