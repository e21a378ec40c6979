/*
 * Checks the map screen under Robolectric: station markers and their info windows, and the
 * closest-station button. It also covers the first-run tutorial and the buttons shown signed out,
 * signed in and with an open rental. Following the rider and the unlock and complete actions are
 * tested too. Tests set up state through the server's API and stored preferences, feed fixes with
 * feedLocation, and advance the main looper by hand so the map's timed refreshes run.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ramotion.paperonboarding.PaperOnboardingFragment;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends TestSupport {

    @Before
    public void setUp() {
        // Marks the tutorial as seen so tests start on the map; the tutorial test removes the key
        // again.
        prefs().edit().putString("ViewedInfo", "1").commit();
    }

    private static String infoWindow(GoogleMap map, String stationId) throws Exception {
        String label = station(stationId).getString("label");
        // Markers are matched by title, which is the station label, so labels must be unique.
        // get() fails the test if none matches.
        Marker marker = map.getMarkers().stream().filter(m -> m.getTitle().equals(label)).findFirst().get();
        return text(map.openInfoWindow(marker), R.id.info_html);
    }

    /** Signs in the known biker; rents bike 1 (AGR0001) if asked. */
    private String signIn(boolean rent) throws Exception {
        signIn();
        // The rental is added directly through the API for biker 1. The id of the first rental in
        // the reply is what the map later stores as TheRentalID.
        return rent ? post("/api/rental/add", "{\"biker_id\":\"1\",\"bike_code\":\"AGR0001\"}")
                .getJSONArray("rentals").getJSONObject(0).getString("id") : null;
    }

    /** After the map's 1.5 s refresh, exactly these of its state views show. */
    private static void assertShown(MainActivity activity, Integer... ids) {
        // 1600 ms passes the 1.5 s refresh with 100 ms to spare, so the visibilities checked are
        // the refreshed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        for (int id : new int[]{R.id.search_location, R.id.btn_rental_new, R.id.btn_rental_new_qr,
                R.id.btn_rental_complete, R.id.btn_unlock_bike, R.id.btn_update_location}) {
            // The entry name is the failure message, so a failing assert names its view. Views
            // listed in ids must be VISIBLE, and every other view must not be.
            assertEquals(activity.getResources().getResourceEntryName(id), Arrays.asList(ids).contains(id),
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** Each image button of the map holds its whole placeholder (its word): image buttons centre it unscaled. */
    private static void assertImagesFit(MainActivity activity) {
        for (int id : new int[]{R.id.btn_info, R.id.btn_stations, R.id.btn_station, R.id.btn_update_location, R.id.btn_rental_new_qr,
                R.id.btn_rental_new_shake, R.id.btn_unlock_bike, R.id.btn_parking}) {
            ImageButton button = activity.findViewById(id);
            // Both intrinsic sizes must fit within the fixed layout width and height. A
            // WRAP_CONTENT or MATCH_PARENT size would be negative and fail.
            assertTrue(activity.getResources().getResourceEntryName(id), button.getDrawable().getIntrinsicWidth() <= button.getLayoutParams().width
                    && button.getDrawable().getIntrinsicHeight() <= button.getLayoutParams().height);
        }
    }

    // ---- the tests ----

    @Test
    public void mapShowsEachStationWithItsInfoWindowAndGoesToTheClosest() throws Exception {
        MainActivity activity = startOnMap();
        // With no fix there is no closest station, so the click below must leave the camera where
        // it was.
        GoogleMap first = mapOf(activity); // no location yet, so no closest station to go to
        LatLng centre = first.getCameraPosition().target;
        activity.findViewById(R.id.btn_station).performClick();
        assertEquals(centre, first.getCameraPosition().target);

        feedLocation(activity, 38.6185, 21.4113); // by the bus station (3), all of whose slots are free
        waitUntil(() -> prefs().getString("StationsInfo", "").contains("\"closest\""));
        // Reopening the map once StationsInfo holds a closest station gives a map built from that
        // stored data.
        open(activity, R.id.menu_map, MapActivity.class);
        GoogleMap map = mapOf(activity);

        JSONArray stations = new JSONObject(prefs().getString("StationsInfo", "")).getJSONArray("stations");
        // One marker per station in the stored order, checked by label and by position.
        assertEquals(stations.length(), map.getMarkers().size());
        for (int i = 0; i < stations.length(); i++) {
            assertEquals(stations.getJSONObject(i).getString("label"), map.getMarkers().get(i).getTitle());
            assertEquals(position(stations.getJSONObject(i)), map.getMarkers().get(i).getPosition());
        }
        // 3 bikes, none accessible, 9 of 12 slots free; then 1 bike and 1 accessible; then none
        String one = infoWindow(map, "1");
        // (?s) lets .* span the window's line breaks, and \s+ allows any whitespace between each
        // number and its words.
        assertTrue(one, one.startsWith(station("1").getString("label")) && one.matches("(?s).*12\\s+Slots in total\\s+3\\s+Available bikes\\s+9\\s+Free slots\\s*"));
        // A count of one takes the singular wording.
        assertTrue(infoWindow(map, "2"), infoWindow(map, "2").matches("(?s).*1\\s+Available bike\\s+1\\s+Available accessible bike\\s+8\\s+Free slots\\s*"));
        assertTrue(infoWindow(map, "3"), infoWindow(map, "3").matches("(?s).*Slots in total\\s+No bikes available\\s+8\\s+Free slots\\s*"));

        activity.findViewById(R.id.btn_station).performClick();
        // The click moves the camera to the stored closest station, 3 here, at zoom 16.
        assertEquals("3", new JSONObject(prefs().getString("StationsInfo", "")).getJSONObject("closest").getString("id"));
        assertEquals(position(station("3")), map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    private static PaperOnboardingFragment tutorial(MainActivity activity) {
        // Returns the first attached onboarding fragment, or null when none is added; null is how
        // tests see that the tutorial has closed.
        return (PaperOnboardingFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PaperOnboardingFragment && f.isAdded()).findFirst().orElse(null);
    }

    /** Swipes across the tutorial's page from fromX to toX; returns the title and text then shown. */
    private static String swipe(MainActivity activity, float fromX, float toX) {
        ViewGroup page = (ViewGroup) tutorial(activity).getView();
        // Down at fromX and up at toX 20 ms later, both at y 200, with no move events between. The
        // horizontal distance decides whether a page turns.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 200, 0));
        // Children 1 and 2 of the page are read as title and text and joined with | for a single
        // comparison.
        return ((TextView) page.getChildAt(1)).getText() + "|" + ((TextView) page.getChildAt(2)).getText();
    }

    @Test
    public void tutorialOpensOnFirstRunAndLeavesAtEitherEndBackToTheMap() {
        // Without ViewedInfo this is a first run, so the tutorial opens by itself.
        prefs().edit().remove("ViewedInfo").commit();
        MainActivity activity = startOnMap();
        waitUntil(() -> tutorial(activity) != null);
        // A 20-pixel drag does not turn the page, so the first slide still shows.
        assertEquals(activity.getString(R.string.code_slide_01) + "|" + activity.getString(R.string.code_slide_text_01), swipe(activity, 300, 280)); // too short to turn
        // A right swipe on the first page leaves the tutorial.
        swipe(activity, 50, 300); // back past the first page
        waitUntil(() -> tutorial(activity) == null && screen(activity) instanceof MapActivity);

        activity.findViewById(R.id.btn_info).performClick();
        waitUntil(() -> tutorial(activity) != null);
        String page = null;
        // Nine left swipes, i from 2 to 10, end on the last page checked below.
        for (int i = 2; i <= 10; i++) {
            page = swipe(activity, 300, 50);
        }
        assertEquals(activity.getString(R.string.code_slide_13) + "|" + activity.getString(R.string.code_slide_text_13), page);
        swipe(activity, 300, 50); // on past the last page
        waitUntil(() -> tutorial(activity) == null && screen(activity) instanceof MapActivity);
        // The extra 100 ms shows that the tutorial does not come back after closing.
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
        // A TheRentalID of "0" shows the map has loaded that the user has no rental before the
        // next fix arrives.
        waitUntil(() -> prefs().getString("TheRentalID", "").equals("0"));
        // Each fix differs from the last one (38.6185, then 38.6188, then 38.6191), so every feed
        // is a new position.
        feedLocation(activity, 38.6188, 21.4113);
        assertShown(activity, R.id.btn_rental_new, R.id.btn_rental_new_qr);

        String rentalId = signIn(true);
        open(activity, R.id.menu_map, MapActivity.class);
        waitUntil(() -> prefs().getString("TheRentalID", "").equals(rentalId));
        feedLocation(activity, 38.6191, 21.4113);
        assertShown(activity, R.id.btn_rental_complete, R.id.btn_unlock_bike, R.id.btn_update_location);

        ImageButton follow = activity.findViewById(R.id.btn_update_location);
        follow.performClick();
        // Each tap swaps the icon between the green and red drawables, identified by resource id.
        assertEquals(R.drawable.updatepostiongreen, shadowOf(follow.getDrawable()).getCreatedFromResId());
        assertImagesFit(activity);
        follow.performClick();
        assertEquals(R.drawable.updatepostionred, shadowOf(follow.getDrawable()).getCreatedFromResId());

        // the camera follows the rider while the map is shown, and no more once it is left
        follow.performClick();
        GoogleMap map = mapOf(activity);
        feedLocation(activity, 38.62, 21.4113);
        // Idling 6 s gives the map time to move the camera to the new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(new LatLng(38.62, 21.4113), map.getCameraPosition().target);
        open(activity, R.id.menu_stations, StationsActivity.class);
        feedLocation(activity, 38.63, 21.4113);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Once the stations screen is open, the camera stays at the last fix seen while the map
        // was shown.
        assertEquals(new LatLng(38.62, 21.4113), map.getCameraPosition().target);
    }

    @Test
    public void aMapLeftBeforeAnyLocationDoesNotReloadOverTheNextScreen() {
        MainActivity activity = startOnMap();
        open(activity, R.id.menu_stations, StationsActivity.class);
        // 21 s of idling lets any delayed reload fire; the stations screen must still be current
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(screen(activity) instanceof StationsActivity);
    }

    @Test
    public void unlockFollowsTheServerAndCompleteExplainsHow() throws Exception {
        String rentalId = signIn(true);
        MainActivity activity = startOnMap();
        waitUntil(() -> prefs().getString("TheRentalID", "").equals(rentalId));
        feedLocation(activity, 38.6185, 21.4113);
        assertShown(activity, R.id.btn_rental_complete, R.id.btn_unlock_bike, R.id.btn_update_location);

        activity.findViewById(R.id.btn_unlock_bike).performClick();
        // The first unlock is accepted and shows unlock_bike_text.
        waitUntil(() -> activity.getString(R.string.unlock_bike_text).equals(latestMessage()));
        // the bike is docked (the docking station's call): no open rental is left to unlock
        post("/api/bike/1/dock", "{\"station_id\":\"3\"}");
        // After docking, the same tap gets the failure text instead.
        activity.findViewById(R.id.btn_unlock_bike).performClick();
        waitUntil(() -> activity.getString(R.string.unlock_bike_fail_text).equals(latestMessage()));

        // Kept to show that the dialog's button opens a new map screen rather than keeping the old
        // one.
        Fragment before = screen(activity);
        activity.findViewById(R.id.btn_rental_complete).performClick();
        // No waiting here: the instructions appear at once, without a request.
        assertEquals(activity.getString(R.string.activity_how_to_complete_text), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen(activity) != before && screen(activity) instanceof MapActivity);
    }
}
