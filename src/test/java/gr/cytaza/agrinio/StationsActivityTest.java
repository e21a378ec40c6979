/*
 * Tests the stations list and its offline dialog. setUp marks the tutorial as seen, startOnMap
 * starts the app on the map, and open picks the stations menu. The rows are checked against the
 * StationsInfo JSON that the app stored from the server, and tapping a row must centre the map on
 * that station.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StationsActivityTest extends TestSupport {

    @Before
    public void setUp() {
        // With ViewedInfo set, the tutorial is not laid over the map.
        prefs().edit().putString("ViewedInfo", "1").commit();
    }

    @Test
    public void listShowsEachStationOfTheServerAndATapCentresTheMapOnIt() throws Exception {
        MainActivity activity = startOnMap();
        ListView list = open(activity, R.id.menu_stations, StationsActivity.class).getView().findViewById(R.id.stations_list);
        // The adapter is set only once the stations have arrived.
        waitUntil(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the list out

        JSONObject stationsInfo = new JSONObject(prefs().getString("StationsInfo", ""));
        // The list has one row per station in the stored JSON.
        assertEquals(stationsInfo.getJSONArray("stations").length(), list.getCount());
        // getChildAt gives laid-out rows in order, so child 0 is the first station only while the
        // list is unscrolled.
        View one = list.getChildAt(0);
        assertEquals(station("1").getString("label"), text(one, R.id.stationlabel));
        assertEquals("3 bikes available", text(one, R.id.availablebikes));
        assertEquals("9 free slots", text(one, R.id.availableslots));
        assertEquals("12 slots in total", text(one, R.id.totalslots));
        View two = list.getChildAt(1);
        // One bike uses the singular, and accessible bikes get their own line.
        assertEquals("1 bike available\n1 accessible bike available", text(two, R.id.availablebikes));
        assertEquals("8 free slots", text(two, R.id.availableslots));
        assertEquals("No bikes available", text(list.getChildAt(2), R.id.availablebikes));

        two.performClick();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        // The camera target must equal station 2's position, parsed from its lat and lng strings.
        assertEquals(position(station("2")), mapOf(activity).getCameraPosition().target);
    }

    @Test
    public void offlineTheDialogLeadsBackToTheMap() {
        MainActivity activity = startOnMap();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(activity, R.id.menu_stations, StationsActivity.class);

        // A loading ProgressDialog may be showing as well, so the offline alert is the first shown
        // dialog that is not one.
        AlertDialog offline = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).findFirst().get();
        assertEquals(activity.getString(R.string.code_need_internet_to_see_stations), String.valueOf(shadowOf(offline).getMessage()));
        // Its OK returns the app to the map.
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> screen(activity) instanceof MapActivity);
    }
}
