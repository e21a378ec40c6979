/*
 * Base class holding what the screens share: network and input checks, dialogs, a color helper and
 * the rental calls to the app's server. Every server call goes through send. send builds the URL
 * from the api_url stored in SecurePreferences, adds JSON and Basic auth headers from ApiHelper,
 * and queues the request on one app-wide Volley queue. checkUserRentals and rentBike share state
 * with other screens only through default SharedPreferences, under TheRentalID and TheBikeID.
 */
package gr.cytaza.agrinio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen. got_location is "1" once MainActivity has stored a location.
 */
public class MyFragment extends Fragment {

    /**
     * Static, so it is shared by every screen and survives screen changes for the life of the
     * process.
     */
    public static String got_location = "0";

    /**
     * Created lazily by requestQueue and then kept for the process.
     */
    private static RequestQueue requestQueue;

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is known but still connecting counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isEmpty(EditText etText) {
        // Whitespace-only input counts as empty.
        return etText.getText().toString().trim().length() == 0;
    }

    /**
     * Says that the server could not be reached; offline it says nothing, as the screen's own
     * dialog has already said why.
     */
    public void showNetworkError() {
        if (isNetworkAvailable()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_error_network));
            dialog.setIcon(R.drawable.nowifi);
            dialog.show();
        }
    }

    /**
     * Scales the red, green and blue of color by factor; alpha is the share of 255 to keep.
     */
    public int darkerColor(int color, float factor, float alpha) {
        // Example: color 0xFF8040, factor 0.8, alpha 1 gives a=255, r=204, g=102, b=51. A factor
        // above 1 brightens, and the Math.min caps keep each channel at 255 or below.
        int a = Math.round(255 * alpha);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Stores the user's open rental as TheRentalID / TheBikeID, or TheRentalID "0" when there is
     * none; "-1" while no user is signed in.
     */
    public void checkUserRentals() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String UserID = prefs.getString("UserID", "0");
        if (UserID.equals("0")) {
            // "-1" lets readers tell "no user" apart from a signed-in user with no open rental.
            prefs.edit().putString("TheRentalID", "-1").apply();
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("biker_id", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send(getContext(), Request.Method.POST, "/api/rental", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SharedPreferences.Editor editor = prefs.edit();
                // Reset first, so a reply with no open rental, or no rentals array at all, clears
                // a rental stored earlier. TheBikeID keeps its old value.
                editor.putString("TheRentalID", "0");
                JSONArray rentals = response.optJSONArray("rentals");
                for (int i = 0; rentals != null && i < rentals.length(); i++) {
                    JSONObject rental = rentals.optJSONObject(i);
                    // A rental whose end_station_name is "-" is taken as still open; the first
                    // such entry wins.
                    if (rental.optString("end_station_name").equals("-")) {
                        editor.putString("TheRentalID", rental.optString("id"));
                        editor.putString("TheBikeID", rental.optString("bike_id"));
                        break;
                    }
                }
                editor.apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure TheRentalID keeps its last value.
                error.printStackTrace();
            }
        });
    }

    /**
     * Rents the bike whose sticker shows bikeCode for the signed-in user (NewRentalActivity types
     * the code, QrScanActivity reads it). Success stores TheRentalID / TheBikeID, says so and opens
     * the map; a refusal or an error shows the failure dialog.
     */
    public void rentBike(String bikeCode) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Shown until either listener runs. It is dismissed before the isAdded check, so it closes
        // even when the user has left this screen.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        JSONObject jsonBody = new JSONObject();
        try {
            // With no user signed in, the server receives biker_id "0".
            jsonBody.put("biker_id", prefs.getString("UserID", "0"));
            jsonBody.put("bike_code", bikeCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send(getContext(), Request.Method.POST, "/api/rental/add", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // A reply that arrives after the fragment is detached shows no dialog and saves
                // nothing, since getActivity and getResources need an attached fragment.
                if (!isAdded()) return;
                JSONArray rentals = response.optJSONArray("rentals");
                // Success needs count "1" and at least one rental; only the first rental is
                // stored.
                boolean rented = response.optString("count").equals("1") && rentals != null && rentals.length() > 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setIcon(R.drawable.rent);
                if (rented) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("TheRentalID", rentals.optJSONObject(0).optString("id"));
                    editor.putString("TheBikeID", rentals.optJSONObject(0).optString("bike_id"));
                    editor.apply();
                    dialog.setTitle(getResources().getString(R.string.code_rental_success));
                    dialog.setMessage(getResources().getString(R.string.code_rental_success_text));
                    dialog.show();

                    ((MainActivity) getActivity()).openScreen(new MapActivity());
                } else {
                    dialog.setTitle(getResources().getString(R.string.code_rental_failure));
                    dialog.setMessage(getResources().getString(R.string.code_rental_failure_text));
                    dialog.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (!isAdded()) return;
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(getResources().getString(R.string.code_rental_failure));
                dialog.setMessage(getResources().getString(R.string.code_error_network));
                dialog.setIcon(R.drawable.rent);
                dialog.show();
                error.printStackTrace();
            }
        });
    }

    /** Sends a request to the app's server (path after api_url) with its credentials, once, with a 20 s timeout. */
    public static void send(Context context, int method, String path, JSONObject body,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Read on each request, so the address saved by the latest setupContext call is the one
        // used.
        String url = SecurePreferences.getStringValue(context, "api_url", "") + path;
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built per request from ApiHelper, so the credentials loaded at that moment are
                // sent.
                return authHeaders();
            }
        };
        // Zero retries: a request that gets no answer in 20 s fails straight to errorListener, and
        // Volley never sends a rental/add twice.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue(context).add(request);
    }

    /** The app's one Volley queue: its dispatcher threads start once, not again for every request. */
    public static synchronized RequestQueue requestQueue(Context context) {
        // synchronized makes the null check and the creation one step, so concurrent first callers
        // get the same queue.
        if (requestQueue == null) {
            // The application context keeps the queue from holding on to the activity that first
            // asked for it.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /** The app's HTTP Basic credentials on its server, as every request sends them. */
    public static Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
        headers.put("Content-Type", "application/json");
        // NO_WRAP keeps the Base64 on one line, since a line break would end the header value.
        // Example: user "u" and password "p" give "u:p", sent as "Basic dTpw".
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        return headers;
    }
}
