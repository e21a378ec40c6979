/*
 * Starts the app: loads the API settings, saves the project's id, label, color and map centre,
 * starts or asks for location updates and requests the stations info. Each location fix is saved
 * and sends a new stations request. The reply or failure of a stations request is what shows a
 * screen, and first_screen_shown lets only the first one do so. Screens are fragments swapped into
 * content_fragment by openScreen, picked from the options menu or, for the first screen, from the
 * signed-in user's verification flags.
 */
package gr.cytaza.agrinio;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: stores the project settings, follows the location, keeps the stations info and holds
 * every screen in content_fragment.
 */
public class MainActivity extends FragmentActivity implements LocationListener {

    /**
     * Request code that onRequestPermissionsResult checks before starting location updates.
     */
    private static final int LOCATION_REQUEST = 1;

    /**
     * Set once the first screen has opened. Starting it true after a restore keeps the fragments
     * the system re-creates from being replaced by a new first screen.
     */
    boolean first_screen_shown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loads the settings, including the api_url that getStationsInfo below needs, before
        // anything else in this activity.
        ApiHelper.setupContext(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        first_screen_shown = savedInstanceState != null;

        // Written on every creation, so the resources override anything stored under these keys
        // before.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("ProjectID", getString(R.string.project_id));
        editor.putString("ProjectLabel", getString(R.string.project_label));
        editor.putString("ProjectColor", getString(R.string.project_color));
        editor.putString("ProjectLat", getString(R.string.project_lat));
        editor.putString("ProjectLng", getString(R.string.project_lng));
        editor.apply();

        // Without the permission, updates start only from onRequestPermissionsResult. The stations
        // request goes out either way, on first run with no position.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            listenToLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
        getStationsInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is cancelled, counts as a refusal and
        // no updates start.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listenToLocation();
        }
    }

    /** A fix every 10 s, whatever the distance, so that a phone that stands still keeps got_location "1". */
    @SuppressWarnings("MissingPermission")
    void listenToLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only providers enabled at this moment are used; one enabled later is not picked up,
        // since onProviderEnabled does nothing.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 10000, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("latitude", String.valueOf(location.getLatitude()));
        editor.putString("longitude", String.valueOf(location.getLongitude()));
        editor.apply();
        MyFragment.got_location = "1";
        // Each fix sends a fresh stations request, so StationsInfo follows the user's position.
        getStationsInfo();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    /** Stores the server's stations info as StationsInfo, then shows the first screen once. */
    public void getStationsInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONObject jsonBody = new JSONObject();
        try {
            // "0" is the default when no fix has been stored; the body then stays empty and the
            // server gets no position.
            if (!prefs.getString("latitude", "0").equals("0")) {
                jsonBody.put("lat", prefs.getString("latitude", "0"));
                jsonBody.put("lng", prefs.getString("longitude", "0"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyFragment.send(this, Request.Method.POST, "/api/get_station_info", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("StationsInfo", response.toString()).apply();
                showFirstScreen();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Called on failure as on success, so a first screen opens even when the server
                // cannot be reached.
                showFirstScreen();
            }
        });
    }

    void showFirstScreen() {
        // isFinishing keeps a reply that arrives while the activity is closing from committing a
        // fragment transaction.
        if (!first_screen_shown && !isFinishing()) {
            first_screen_shown = true;
            openFirstScreen();
        }
    }

    /**
     * A signed-in user first verifies the mobile, then pays; everyone else starts on the map.
     */
    public void openFirstScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Signed in means a UserID other than the "0" default. Example: UserID "42",
        // UserMobileVerified "1" and UserPaymentVerified "0" open PaymentActivity.
        boolean signed_in = !prefs.getString("UserID", "0").equals("0");
        if (signed_in && prefs.getString("UserMobileVerified", "0").equals("0")) {
            openScreen(new VerificationActivity());
        } else if (signed_in && prefs.getString("UserPaymentVerified", "0").equals("0")) {
            openScreen(new PaymentActivity());
        } else {
            openScreen(new MapActivity());
        }
    }

    void openScreen(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Every screen goes on the back stack, so Back returns to the previous screen instead of
        // closing the activity.
        transaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_map) {
            openScreen(new MapActivity());
        } else if (id == R.id.menu_stations) {
            openScreen(new StationsActivity());
        } else if (id == R.id.menu_account) {
            openScreen(new UserActivity());
        } else if (id == R.id.menu_register) {
            openScreen(new RegisterActivity());
        } else if (id == R.id.menu_login) {
            openScreen(new LoginActivity());
        } else if (id == R.id.menu_terms) {
            openScreen(new TermsActivity());
        } else {
            // Unknown items get the default handling and report what it returns; handled ones
            // return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
