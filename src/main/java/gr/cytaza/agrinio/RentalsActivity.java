/*
 * Shows the rider's rental history and decides whether the controls for starting a new rental
 * appear. onCreateView reads the user id from default preferences and calls getRentals, which
 * POSTs it to the rental API. On a reply the JSON is parked in shared preferences under
 * RentalsTable, and showRentals then wires the new-rental and QR-scan buttons, parses that table
 * into the rentals list, hands the list to RentalsAdapter and deletes the key. The preference is a
 * one-shot handoff from the request callback to showRentals, so the write must come before the
 * read. A rental whose end station is "-" counts as open and hides the new-rental controls.
 */
package gr.cytaza.agrinio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RentalsActivity extends MyFragment {

    /**
     * Filled by showRentals and handed to RentalsAdapter, which keeps this same list object rather
     * than a copy. It is cleared before each refill, so a second showRentals call does not
     * duplicate entries.
     */
    List<Rentals> rentals = new ArrayList<Rentals>();
    /**
     * Holds the last table that parsed. A failed parse throws before the assignment, so the
     * previous value, or null, stays in place.
     */
    JSONObject rentals_json = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_rentals, container, false);

        // Check if network is available
        if (!isNetworkAvailable()) {
            // The dialog does not stop the fetch. getRentals below still runs while offline, and
            // its error listener closes the progress dialog and wires the buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The positive button is the only one and the only path that navigates. It replaces
            // this fragment with UserActivity and adds the step to the back stack, so Back returns
            // here and the view is built and fetched again. Pressing Back while the dialog is up
            // closes it and leaves the user on this screen.
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK, go to fragment
                    dialog.dismiss();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    Fragment fragment = new UserActivity();
                    fragmentTransaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_rentals));
            dialog.setIcon(R.drawable.nowifi);
            dialog.show();
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When no user id has been stored, the default "0" is sent as biker_id.
        String UserID = prefs.getString("UserID", "0");

        getRentals(rootView, UserID);

        return rootView;
    }

    // Rentals functions
    public void getRentals(final View v, final String UserID) {

        // Shown before the request is queued and closed as the first step of both listeners, so it
        // goes away even if the fragment has been detached in the meantime.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String urlJsonObj = API_url + "/api/rental";

        JSONObject jsonBody = new JSONObject();
        try {
            // The request body is {"biker_id": UserID}. Even if put failed, the body would still
            // be sent with whatever it holds.
            jsonBody.put("biker_id", UserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlJsonObj, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // Volley still calls back after the user has left this screen. A detached fragment
                // has no context or resources, so a late reply is dropped here, after the progress
                // dialog is closed.
                if (!isAdded()) return;
                try {
                    // A count of "0" stores nothing, so showRentals finds no table, takes its
                    // JSONException path and leaves the list empty with the new-rental controls
                    // visible. A reply with no count key throws here and skips the store in the
                    // same way.
                    if (!response.getString("count").equals("0")) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putString("RentalsTable", response.toString());
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the read in showRentals, which runs right after, already sees
                        // the table.
                        editor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs for any successful reply, whether or not a table was stored. A network or
                // HTTP error also wires the buttons, below.
                showRentals(v);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (!isAdded()) return;
                // No list, but working buttons
                showRentals(v);
                showNetworkError();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Credentials are joined as user:password and Base64-encoded with NO_WRAP, because
                // a line break inside the value would corrupt the Authorization header.
                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // 20 s timeout and zero retries. The POST is tried once, and a timeout goes straight to
        // the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue(getContext()).add(jsonObjectRequest);

    }

    /**
     * Wires the two navigation buttons, then rebuilds the list from the RentalsTable preference
     * and deletes that key. Both listeners of getRentals call it, so the buttons work even when no
     * data arrived.
     */
    public void showRentals(View v) {
        final Button btn_rent = (Button) v.findViewById(R.id.btn_rent);
        final Button btn_scanqr = (Button) v.findViewById(R.id.btn_scanqr);
        final TextView text_newrental = (TextView) v.findViewById(R.id.text_newrental);
        final View hr_line = v.findViewById(R.id.hr_line);
        btn_rent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                Fragment fragment = new NewRentalActivity();
                fragmentTransaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Button scan qr
        btn_scanqr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check permission to scan qr code
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without camera permission this branch only raises the system request, tagged
                    // with request code 12345, and does not open the scanner.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                } else {
                    // QRScanner Fragment
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    Fragment fragment = new QrScanActivity();
                    fragmentTransaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        // Stays true unless a rental without an end station is found
        boolean is_full = true;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" is not a JSON object. When no table is stored, the constructor throws,
        // and control goes straight to the catch without setting an adapter.
        String rentals_table = prefs.getString("RentalsTable", "0");
        try {
            rentals_json = new JSONObject(rentals_table);
            rentals.clear();
            is_full = true;
            // count is taken as the number of entries in the rentals array: "3" reads indexes 0 to
            // 2. A count larger than the array makes getJSONObject throw, so the entries added so
            // far stay in rentals, but no adapter is set in this call.
            for (int i = 0; i < Integer.parseInt(rentals_json.getString("count")); i++) {
                String biker_id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("biker_id");
                String start_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_date");
                String end_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_date");
                String start_station = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_station_name");
                String end_station = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name");
                String duration = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("duration");
                String cost = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("cost");
                String id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("id");
                String bike_label = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("bike_label");
                Rentals current_rental = new Rentals(biker_id, start_date, end_date, start_station, end_station, duration, cost, id, bike_label);
                rentals.add(current_rental);
                // One entry with end station "-" anywhere in the table is enough to mark an open
                // rental. RentalsAdapter uses the same marker to choose how to draw a row.
                if(rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name").equals("-"))
                    is_full = false;
            }

            if(!is_full) {
                btn_rent.setVisibility(View.GONE);
                btn_scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr_line.setVisibility(View.GONE);
            }

            // Handle data
            ListView rentals_list = (ListView) v.findViewById(R.id.rentals_list);
            ListAdapter customAdapter = new RentalsAdapter(rentals, RentalsActivity.this);
            rentals_list.setAdapter(customAdapter);
        } catch (JSONException e) {
            // If parsing fails after an open rental was already seen, the controls are still
            // hidden. A failure on the first parse leaves is_full true and the controls visible.
            if(!is_full) {
                btn_rent.setVisibility(View.GONE);
                btn_scanqr.setVisibility(View.GONE);
                text_newrental.setVisibility(View.GONE);
                hr_line.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }
        // Delete the preferences
        SharedPreferences.Editor editor = prefs.edit();
        // The key is removed whether or not it parsed, so each stored reply is shown only once and
        // cannot be read again on a later visit. commit writes synchronously, before the method
        // returns.
        editor.remove("RentalsTable");
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Check if device is connected to internet
    @Override
    public boolean isNetworkAvailable() {
        // Counts as offline when there is no active network or the active one is not yet
        // connected, for example while it is still connecting. getContext must be non-null, so
        // this is only called while the fragment is attached.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
