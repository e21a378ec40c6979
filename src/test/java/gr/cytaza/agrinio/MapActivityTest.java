package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private StubServer server;
    private SharedPreferences prefs;
    private static long fixes;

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

    // ---- a user's steps, shared with StationsActivityTest ----

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static MainActivity startOnMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // on a first run the tutorial lies over the map in the same container
        waitUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MapActivity));
        return activity;
    }

    /** A GPS fix; the app takes fixes 10 s and 10 m apart, so each call needs another place. */
    static void feedLocation(MainActivity activity, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(++fixes * 20_000_000_000L);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static Fragment open(MainActivity activity, int menuItem, Class<?> screenClass) {
        Fragment before = screen(activity);
        shadowOf(activity).clickMenuItem(menuItem);
        waitUntil(() -> screen(activity) != before && screenClass.isInstance(screen(activity)));
        return screen(activity);
    }

    static GoogleMap mapOf(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen(activity).getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** A station as the server gave it to the app (StationsInfo). */
    static JSONObject station(String id) throws Exception {
        JSONArray stations = new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("StationsInfo", "")).getJSONArray("stations");
        int i = 0;
        while (!stations.getJSONObject(i).getString("id").equals(id)) {
            i++;
        }
        return stations.getJSONObject(i);
    }

    static LatLng position(JSONObject station) throws Exception {
        return new LatLng(Double.parseDouble(station.getString("lat")), Double.parseDouble(station.getString("lng")));
    }

    private static String infoWindow(GoogleMap map, String stationId) throws Exception {
        String label = station(stationId).getString("label");
        Marker marker = map.getMarkers().stream().filter(m -> m.getTitle().equals(label)).findFirst().get();
        return ((TextView) map.openInfoWindow(marker).findViewById(R.id.info_html)).getText().toString();
    }

    private static JSONObject api(String path, JSONObject body) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String credentials = app.getString(R.string.api_username) + ":" + app.getString(R.string.api_password);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        connection.getOutputStream().write(body.toString().getBytes());
        return new JSONObject(new String(connection.getInputStream().readAllBytes()));
    }

    /** Signs in the known biker (verified) as the app stores him; rents bike 1 (AGR0001) if asked. */
    private String signIn(boolean rent) throws Exception {
        prefs.edit().putString("UserID", "1").putString("UserMobileVerified", "1").putString("UserPaymentVerified", "1").commit();
        return rent ? api("/api/rental/add", new JSONObject().put("biker_id", "1").put("bike_code", "AGR0001"))
                .getJSONArray("rentals").getJSONObject(0).getString("id") : null;
    }

    /** After the map's 1.5 s refresh, exactly these of its state views show. */
    private static void assertShown(MainActivity activity, Integer... ids) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        for (int id : new int[]{R.id.search_location, R.id.btn_rental_new, R.id.btn_rental_new_qr,
                R.id.btn_rental_complete, R.id.btn_unlock_bike, R.id.btn_update_location}) {
            assertEquals(activity.getResources().getResourceEntryName(id), Arrays.asList(ids).contains(id),
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    // ---- the tests ----

    @Test
    public void mapShowsEachStationWithItsInfoWindowAndGoesToTheClosest() throws Exception {
        MainActivity activity = startOnMap();
        GoogleMap first = mapOf(activity); // no location yet, so no closest station to go to
        LatLng centre = first.getCameraPosition().target;
        activity.findViewById(R.id.btn_station).performClick();
        assertEquals(centre, first.getCameraPosition().target);

        feedLocation(activity, 38.6185, 21.4113); // by the bus station (3), all of whose slots are free
        waitUntil(() -> prefs.getString("StationsInfo", "").contains("\"closest\""));
        open(activity, R.id.menu_map, MapActivity.class);
        GoogleMap map = mapOf(activity);

        JSONArray stations = new JSONObject(prefs.getString("StationsInfo", "")).getJSONArray("stations");
        assertEquals(stations.length(), map.getMarkers().size());
        for (int i = 0; i < stations.length(); i++) {
            assertEquals(stations.getJSONObject(i).getString("label"), map.getMarkers().get(i).getTitle());
            assertEquals(position(stations.getJSONObject(i)), map.getMarkers().get(i).getPosition());
        }
        // 3 bikes, none accessible, 9 of 12 slots free; then 1 bike and 1 accessible; then none
        String one = infoWindow(map, "1");
        assertTrue(one, one.startsWith(station("1").getString("label")) && one.matches("(?s).*12\\s+Slots in total\\s+3\\s+Available bikes\\s+9\\s+Free slots\\s*"));
        assertTrue(infoWindow(map, "2"), infoWindow(map, "2").matches("(?s).*1\\s+Available bike\\s+1\\s+Available accessible bike\\s+8\\s+Free slots\\s*"));
        assertTrue(infoWindow(map, "3"), infoWindow(map, "3").matches("(?s).*Slots in total\\s+No bikes available\\s+8\\s+Free slots\\s*"));

        activity.findViewById(R.id.btn_station).performClick();
        assertEquals("3", new JSONObject(prefs.getString("StationsInfo", "")).getJSONObject("closest").getString("id"));
        assertEquals(position(station("3")), map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    private static PaperOnboardingFragment tutorial(MainActivity activity) {
        return (PaperOnboardingFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PaperOnboardingFragment && f.isAdded()).findFirst().orElse(null);
    }

    /** Swipes across the tutorial's page from fromX to toX; returns the title and text then shown. */
    private static String swipe(MainActivity activity, float fromX, float toX) {
        ViewGroup page = (ViewGroup) tutorial(activity).getView();
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 200, 0));
        return ((TextView) page.getChildAt(1)).getText() + "|" + ((TextView) page.getChildAt(2)).getText();
    }

    @Test
    public void tutorialOpensOnFirstRunAndLeavesAtEitherEndBackToTheMap() {
        prefs.edit().remove("ViewedInfo").commit();
        MainActivity activity = startOnMap();
        waitUntil(() -> tutorial(activity) != null);
        assertEquals(activity.getString(R.string.code_slide_01) + "|" + activity.getString(R.string.code_slide_text_01), swipe(activity, 300, 280)); // too short to turn
        swipe(activity, 50, 300); // back past the first page
        waitUntil(() -> tutorial(activity) == null && screen(activity) instanceof MapActivity);

        activity.findViewById(R.id.btn_info).performClick();
        waitUntil(() -> tutorial(activity) != null);
        String page = null;
        for (int i = 2; i <= 10; i++) {
            page = swipe(activity, 300, 50);
        }
        assertEquals(activity.getString(R.string.code_slide_13) + "|" + activity.getString(R.string.code_slide_text_13), page);
        swipe(activity, 300, 50); // on past the last page
        waitUntil(() -> tutorial(activity) == null && screen(activity) instanceof MapActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(tutorial(activity));
    }

    @Test
    public void buttonsFollowSignInAndRentalState() throws Exception {
        MainActivity activity = startOnMap();
        feedLocation(activity, 38.6185, 21.4113);
        assertShown(activity, R.id.search_location);

        signIn(false);
        open(activity, R.id.menu_map, MapActivity.class);
        waitUntil(() -> prefs.getString("TheRentalID", "").equals("0"));
        feedLocation(activity, 38.6188, 21.4113);
        assertShown(activity, R.id.btn_rental_new, R.id.btn_rental_new_qr);

        String rentalId = signIn(true);
        open(activity, R.id.menu_map, MapActivity.class);
        waitUntil(() -> prefs.getString("TheRentalID", "").equals(rentalId));
        feedLocation(activity, 38.6191, 21.4113);
        assertShown(activity, R.id.btn_rental_complete, R.id.btn_unlock_bike, R.id.btn_update_location);

        ImageButton follow = activity.findViewById(R.id.btn_update_location);
        follow.performClick();
        assertEquals(R.drawable.updatepostiongreen, shadowOf(follow.getDrawable()).getCreatedFromResId());
        follow.performClick();
        assertEquals(R.drawable.updatepostionred, shadowOf(follow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unlockFollowsTheServerAndCompleteExplainsHow() throws Exception {
        String rentalId = signIn(true);
        MainActivity activity = startOnMap();
        waitUntil(() -> prefs.getString("TheRentalID", "").equals(rentalId));
        feedLocation(activity, 38.6185, 21.4113);
        assertShown(activity, R.id.btn_rental_complete, R.id.btn_unlock_bike, R.id.btn_update_location);

        activity.findViewById(R.id.btn_unlock_bike).performClick();
        waitUntil(() -> activity.getString(R.string.unlock_bike_text).equals(dialogMessage()));
        // the bike is docked (the docking station's call): no open rental is left to unlock
        api("/api/bike/1/dock", new JSONObject().put("station_id", "3"));
        activity.findViewById(R.id.btn_unlock_bike).performClick();
        waitUntil(() -> activity.getString(R.string.unlock_bike_fail_text).equals(dialogMessage()));

        Fragment before = screen(activity);
        activity.findViewById(R.id.btn_rental_complete).performClick();
        assertEquals(activity.getString(R.string.activity_how_to_complete_text), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen(activity) != before && screen(activity) instanceof MapActivity);
    }
}
