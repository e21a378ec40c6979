/*
 * Exercises MainActivity under Robolectric: its choice of first screen, its location handling and
 * its menu. Every test marks the tutorial as viewed so it does not cover the map. Screens and
 * requests finish asynchronously, so tests poll with waitUntil. One test rotates the activity
 * while each screen's request is pending and lets the late replies arrive at the detached screens.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Before
    public void setUp() {
        // commit writes synchronously, so the flag is in place before any activity is built.
        prefs().edit().putString("ViewedInfo", "1").commit();
    }

    @Test
    public void startWithLocationShowsMapAndStoresStationsWithClosest() throws Exception {
        // Granted before the activity is built, so the permission is held from its first lifecycle
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        assertEquals("1", prefs().getString("ProjectID", ""));

        feedLocation(activity, 38.6244, 21.4087);

        // got_location is read statically from MyFragment, so every screen shares one value, and
        // it becomes "1" once a fix is handled.
        waitUntil(() -> "1".equals(MyFragment.got_location));
        assertEquals("38.6244", prefs().getString("latitude", ""));
        waitUntil(() -> prefs().getString("StationsInfo", "").contains("closest"));
        JSONObject info = new JSONObject(prefs().getString("StationsInfo", ""));
        assertEquals("1", info.getString("retunsClosest"));
        // The server sends count as a string, so it is parsed before comparing it with the array
        // length.
        assertEquals(Integer.parseInt(info.getString("count")), info.getJSONArray("stations").length());
        assertTrue(info.getJSONArray("stations").length() > 0);
    }

    @Test
    public void signedInUserWithoutVerifiedMobileStartsOnVerification() {
        prefs().edit().putString("UserID", "7").putString("UserMobileVerified", "0").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof VerificationActivity);

        prefs().edit().putString("UserMobileVerified", "1").putString("UserPaymentVerified", "0").commit();
        // Calling openFirstScreen again re-runs the start choice without rebuilding the activity:
        // with the mobile verified but the fee unpaid, it lands on PaymentActivity.
        activity.openFirstScreen();
        waitUntil(() -> screen(activity) instanceof PaymentActivity);
    }

    /** Rotates the phone while the screen's request is out; its reply then finds the screen gone. */
    private static void rotateBeforeTheReply(ActivityController<MainActivity> controller) {
        // The latest dialog is the screen's progress dialog. It is taken before recreate so the
        // test can wait for the reply to close it.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        waitUntil(() -> !progress.isShowing());
        // Draining the looper lets any remaining callback run against the detached screen; an
        // exception there fails the test.
        idle();
    }

    @Test
    public void repliesAfterARotationFindTheirScreenGoneAndAreDropped() {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> screen(controller.get()) instanceof MapActivity);
        // Each of these screens sends a request. Report and register only do so once their form is
        // sent.
        for (MyFragment screen : new MyFragment[]{new StationsActivity(), new RentalsActivity(), new ReportActivity(), new RegisterActivity()}) {
            controller.get().openScreen(screen);
            // Attaches the screen now, so getView() is ready for typing and clicking.
            controller.get().getSupportFragmentManager().executePendingTransactions();
            if (screen instanceof ReportActivity) {
                type(screen.getView(), R.id.input_problem, "Bell broken");
                screen.getView().findViewById(R.id.btn_send_report).performClick();
            } else if (screen instanceof RegisterActivity) {
                View form = screen.getView();
                closeTerms();
                fillAndSubmit(form, "maria@example.com", "6944123456", "Agrinio1", "Agrinio1");
            }
            // Recreation replaces the activity, so the next screen is opened on controller.get(),
            // the new instance.
            rotateBeforeTheReply(controller);
        }
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        // Menu items and screens are paired by index. The map comes last, so the loop ends on the
        // screen it started from.
        int[] items = {R.id.menu_stations, R.id.menu_account, R.id.menu_register, R.id.menu_login, R.id.menu_terms, R.id.menu_map};
        Class<?>[] screens = {StationsActivity.class, UserActivity.class, RegisterActivity.class, LoginActivity.class, TermsActivity.class, MapActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Class<?> expected = screens[i];
            // expected is an effectively final copy so the lambda can capture it.
            waitUntil(() -> expected.isInstance(screen(activity)));
        }
    }
}
