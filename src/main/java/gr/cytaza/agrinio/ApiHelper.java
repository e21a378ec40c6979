/*
 * Copies the app's settings from string resources into static fields, and the getters hand those
 * fields out. Until setupContext has run once in the process, the getters return the defaults:
 * empty strings, a fee of "0" and an empty map. The payment gateway settings are gathered into one
 * map keyed by their resource names. The server address is written to SecurePreferences instead of
 * a field.
 */
package gr.cytaza.agrinio;

import android.content.Context;
import android.content.res.Resources;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings (res/values/config.xml), read once a screen calls setupContext. The server's
 * address goes into SecurePreferences as "api_url", where every screen reads it.
 */
public class ApiHelper {

    private static String API_username = "";
    private static String API_password = "";
    private static String API_email = "";
    private static String API_initial_fee = "0";
    private static Map<String, String> API_viva = new HashMap<String, String>();

    public static void setupContext(Context context) {
        Resources res = context.getResources();
        API_username = res.getString(R.string.api_username);
        API_password = res.getString(R.string.api_password);
        API_email = res.getString(R.string.api_email);
        API_initial_fee = res.getString(R.string.api_initial_fee);

        // Building a fresh map and assigning it only at the end leaves any map already returned by
        // getAPI_viva unchanged.
        Map<String, String> viva = new HashMap<String, String>();
        viva.put("viva_accounts_url", res.getString(R.string.viva_accounts_url));
        viva.put("viva_api_url", res.getString(R.string.viva_api_url));
        viva.put("viva_source", res.getString(R.string.viva_source));
        viva.put("viva_client_id", res.getString(R.string.viva_client_id));
        viva.put("viva_client_secret", res.getString(R.string.viva_client_secret));
        API_viva = viva;

        // Rewritten on every call, so a changed resource takes effect the next time a screen calls
        // setupContext.
        SecurePreferences.setValue(context, "api_url", res.getString(R.string.api_url));
    }

    public static String getAPI_username() {
        return API_username;
    }

    public static String getAPI_password() {
        return API_password;
    }

    public static String getAPI_email() {
        return API_email;
    }

    /** The sign-up fee, in cents. */
    public static String getAPI_initial_fee() {
        return API_initial_fee;
    }

    public static Map<String, String> getAPI_viva() {
        return API_viva;
    }
}
