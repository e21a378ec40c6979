package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8080);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("ViewedInfo", "1").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    @Test
    public void startWithLocationShowsMapAndStoresStationsWithClosest() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        assertEquals("1", prefs.getString("ProjectID", ""));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(38.6244);
        location.setLongitude(21.4087);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);

        waitUntil(() -> "1".equals(MyFragment.got_location));
        assertEquals("38.6244", prefs.getString("latitude", ""));
        waitUntil(() -> prefs.getString("StationsInfo", "").contains("closest"));
        JSONObject info = new JSONObject(prefs.getString("StationsInfo", ""));
        assertEquals("1", info.getString("retunsClosest"));
        assertEquals(Integer.parseInt(info.getString("count")), info.getJSONArray("stations").length());
        assertTrue(info.getJSONArray("stations").length() > 0);
    }

    @Test
    public void signedInUserWithoutVerifiedMobileStartsOnVerification() {
        prefs.edit().putString("UserID", "7").putString("UserMobileVerified", "0").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof VerificationActivity);

        prefs.edit().putString("UserMobileVerified", "1").putString("UserPaymentVerified", "0").commit();
        activity.openFirstScreen();
        waitUntil(() -> screen(activity) instanceof PaymentActivity);
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        int[] items = {R.id.menu_stations, R.id.menu_account, R.id.menu_register, R.id.menu_login, R.id.menu_terms, R.id.menu_map};
        Class<?>[] screens = {StationsActivity.class, UserActivity.class, RegisterActivity.class, LoginActivity.class, TermsActivity.class, MapActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Class<?> expected = screens[i];
            waitUntil(() -> expected.isInstance(screen(activity)));
        }
    }
}
