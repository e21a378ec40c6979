/*
 * Checks the rentals list (My account, My rentals) and its buttons for the signed-in known biker.
 * rideFor creates finished rentals straight on the server, fixing the server's clock at each start
 * and end so that durations and costs are exact. openRentals then has the app load the list. Other
 * tests cover an open rental, repeated openings, a stopped server and a lost network.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import com.android.volley.NetworkDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rentals screen (My account, My rentals) of the known, paid-up biker. */
@RunWith(RobolectricTestRunner.class)
public class RentalsActivityTest extends TestSupport {

    /**
     * Start of the first ride; each later ride starts when the one before was docked.
     */
    static final Instant START = Instant.parse("2025-05-01T09:00:00Z");

    MainActivity activity;

    @Before
    public void setUp() {
        activity = startSignedIn();
    }

    /** Rents the bike with that code now and docks it at station 2 after minutes; returns when it was docked. */
    Instant rideFor(Instant start, String code, String bikeId, int minutes) throws Exception {
        // A fixed clock makes the rental's start time exactly start.
        server.setClock(Clock.fixed(start, ZoneOffset.UTC));
        // post returns the server's JSON reply, and count "1" means exactly one rental was added.
        assertEquals("1", post("/api/rental/add", "{\"biker_id\":\"1\",\"bike_code\":\"" + code + "\"}").getString("count"));
        Instant end = start.plusSeconds(60L * minutes);
        server.setClock(Clock.fixed(end, ZoneOffset.UTC));
        // Docking at station 2 under the later fixed clock ends the rental after exactly that many
        // minutes.
        assertEquals("1", post("/api/bike/" + bikeId + "/dock", "{\"station_id\":\"2\"}").getString("count"));
        return end;
    }

    @Test
    public void listsDockedRentalsWithDurationAndCost() throws Exception {
        // Three back-to-back rides of 1, 61 and 135 minutes; t carries each end forward as the
        // next start.
        Instant t = rideFor(START, "AGR0001", "1", 1);
        t = rideFor(t, "AGR0002", "2", 61);
        rideFor(t, "AGR0003", "3", 135);
        openRentals(activity);

        ListView list = (ListView) activity.findViewById(R.id.rentals_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        // Rows come newest first. The 135-minute ride shows 2 hours and 15 minutes for 2.00, the
        // 61-minute ride 1 hour and 1 minute for 1.00, and the 1-minute ride costs 0.00.
        String[][] expected = {
                {"AGR-03", "2 hours and 15 minutes", "2.00", "2025-05-01 10:02", "2025-05-01 12:17"},
                {"AGR-02", "1 hour and 1 minute", "1.00", "2025-05-01 09:01", "2025-05-01 10:02"},
                {"AGR-01", "1 minute", "0.00", "2025-05-01 09:00", "2025-05-01 09:01"}};
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals("Bicycle: " + expected[i][0], text(row, R.id.bike_label));
            assertEquals("From: Central Square (Plateia Dimokratias)", text(row, R.id.from_station));
            assertEquals("To: Papastratos Park", text(row, R.id.to_station));
            assertEquals("Duration: " + expected[i][1], text(row, R.id.duration));
            assertEquals("Cost: " + expected[i][2] + "€", text(row, R.id.cost));
            assertEquals("Date: " + expected[i][3], text(row, R.id.from_date));
            assertEquals("Date: " + expected[i][4], text(row, R.id.to_date));
            // Docked rentals show no complete button.
            assertEquals(View.GONE, row.findViewById(R.id.btn_complete_rent).getVisibility());
        }
        // With no rental open, the new-rental button is offered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rent).getVisibility());
    }

    @Test
    public void anOpenRentalShowsItsCompleteButtonAndHidesNewRentals() throws Exception {
        // The bike is rented but not docked, so the rental stays open.
        post("/api/rental/add", "{\"biker_id\":\"1\",\"bike_code\":\"AGR0004\"}");
        openRentals(activity);

        ListView list = (ListView) activity.findViewById(R.id.rentals_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_complete_rent).getVisibility());
        // The open rental shows its complete button but no duration.
        assertEquals(View.GONE, row.findViewById(R.id.duration).getVisibility());
        // Every new-rental control is hidden while a rental is open.
        for (int id : new int[]{R.id.btn_rent, R.id.btn_scanqr, R.id.text_newrental, R.id.hr_line}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void reopeningTheScreenStartsNoMoreRequestThreads() {
        openRentals(activity);
        // Volley starts NetworkDispatcher threads whenever a request queue starts. Their count
        // after the first opening must not grow with later openings.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        openRentals(activity);
        openRentals(activity);
        assertEquals(threads, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void aServerErrorIsShownAndTheButtonsStillWork() {
        // With the server stopped, the list request fails and the network-error message is shown.
        server.stop();
        openRentals(activity);
        assertEquals(activity.getString(R.string.code_error_network), latestMessage());
        // Even after the error, the rent button still opens the new-rental screen.
        click(activity, R.id.btn_rent);
        assertTrue(screen(activity) instanceof NewRentalActivity);
    }

    @Test
    public void offlineTheDialogLeadsToTheAccount() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu(activity, R.id.menu_account);
        click(activity, R.id.btn_rentals);

        AlertDialog dialog = null;  // under the rentals' progress dialog
        // The progress dialog is an AlertDialog shown after this one, so the latest alert dialog
        // is the wrong one. The loop picks the shown dialog by its title instead.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if ("Connection error".equals(String.valueOf(shadowOf(shown).getTitle()))) {
                dialog = (AlertDialog) shown;
            }
        }
        // The dialog's positive button leads to the account screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof UserActivity);
    }
}
