/*
 * Fetches bike station data from the server and lists it. onCreateView warns when offline,
 * offering a jump to MapActivity, but calls getStations either way. getStations posts a
 * Basic-authenticated Volley request, and on a response whose count is not "0" it stores the raw
 * JSON under StationsTable in the default shared preferences. showStations then reads that key,
 * rebuilds the stations list, sets a StationsAdapter on the list view and deletes the key. The
 * preference therefore only carries one response from getStations to showStations.
 */
package gr.cytaza.agrinio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsActivity extends MyFragment {

    /**
     * Holds the last parsed response and is reassigned on each showStations call.
     */
    JSONObject stations_json;
    /**
     * This same list object is reused across loads and handed to the adapter, so it is cleared
     * before each refill.
     */
    List<Stations> stations = new ArrayList<Stations>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View v = inflater.inflate(R.layout.activity_stations, container, false);

            // The check only informs the user; the request below is sent whether or not a network
            // is available.
            if (!isNetworkAvailable()){
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK leaves for the map screen, and adding the transaction to the back
                        // stack lets Back return here.
                        dialog.dismiss();
                        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        transaction.commit();
                    }
                });

                AlertDialog alert = ad.create();
                alert.setTitle(getResources().getString(R.string.code_connection_error));
                alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_stations));
                alert.setIcon(R.drawable.nowifi);
                alert.show();
            }
        //show stations
        getStations(v);

        return v;
    }

    public void getStations(final View v){
        // This modal dialog is dismissed first thing in both the response listener and the error
        // listener.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = api_url + "/api/get_station_info";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        // After the dialog is dismissed, the listener returns if the fragment is
                        // no longer attached, because getContext and the resources used below need
                        // an attached fragment. The user may have left the screen while the
                        // request was running.
                        if (!isAdded()) return;
                        try{
                            // Only a count of "0" skips storing. A missing count throws
                            // JSONException, so nothing is stored, yet showStations still runs
                            // below.
                            String count = response.getString("count");
                            if (!count.equals("0")){
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("StationsTable", response.toString());
                                editor.apply();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // This runs for every response, even when nothing was stored, and
                        // showStations then falls back to its default value.
                        showStations(v);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // The same attachment guard as in onResponse, placed before showNetworkError needs
                // the fragment.
                if (!isAdded()) return;
                showNetworkError();
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // The headers are built for each send: a JSON content type and Basic auth made
                // from username:password. The credentials are Base64-encoded with NO_WRAP so no
                // line break ends up in the header value; for example "u:p" encodes to "dTpw".
                HashMap<String, String> headers = new HashMap<String, String>();
                String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                String auth = "Basic "
                        + android.util.Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // A 20000 ms timeout with 0 retries means a slow server produces one error callback after
        // 20 seconds rather than repeated attempts. With no retries, the backoff multiplier has no
        // effect.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        RequestQueue queue = requestQueue(getContext());
        queue.add(jsObjRequest);
    }

    public void showStations(View v){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" is not a JSON object, so when no response was stored the parse throws.
        // In that case this call sets no adapter.
        String stationsTable = sharedPref.getString("StationsTable", "0");

        try{
            stations_json = new JSONObject(stationsTable);
            // Clearing first keeps a repeated load from appending duplicate stations.
            stations.clear();
            JSONArray jsonArray = stations_json.getJSONArray("stations");

            for (int i = 0; i < jsonArray.length(); i += 1) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // optString returns "" for a missing field instead of throwing, so a station with
                // incomplete data is still listed, for example without coordinates.
                String station_id = jsonObject.optString("id");
                String station_label = jsonObject.optString("label");
                String available_bikes = jsonObject.optString("available_bikes");
                String available_bikes_amea = jsonObject.optString("available_bikes_amea");
                String available_slots = jsonObject.optString("available_slots");
                String total_slots = jsonObject.optString("total_slots");
                String lat = jsonObject.optString("lat");
                String lng = jsonObject.optString("lng");
                final Stations station = new Stations(station_id, station_label, available_bikes, available_bikes_amea, available_slots, total_slots, lat, lng);

                stations.add(station);

            }
            ListView lv = (ListView) v.findViewById(R.id.stations_list);
            // The adapter receives this same list object, not a copy.
            StationsAdapter stationsAdapter = new StationsAdapter(stations, this);

            lv.setAdapter(stationsAdapter);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        //clear sharedPrefs stored StationsTable
        SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor2 = sharedPref2.edit();
        editor2.remove("StationsTable");
        editor2.commit();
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

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network gives false.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
