/*
 * Stand-in for the secure storage library (de.adorsys.android:securestoragelibrary), which no
 * registry serves. The real one encrypts each value with a key from the Android KeyStore; this one
 * keeps the values in a private SharedPreferences file of the app, with only the calls that the app
 * makes.
 */
package de.adorsys.android.securestoragelibrary;

import android.content.Context;

public final class SecurePreferences {

    private static final String FILE = "secure_storage";

    private SecurePreferences() {
    }

    public static void setValue(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
