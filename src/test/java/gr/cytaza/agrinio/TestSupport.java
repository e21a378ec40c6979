package gr.cytaza.agrinio;

import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Base of the tests: the stand-in server around each test, and the user's steps that several tests take. */
public abstract class TestSupport {

    StubServer server;
    private static long fixes;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper (no clock change) until cond holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String prefs(String key) {
        return prefs().getString(key, "0");
    }

    /** The screen shown: the fragment in R.id.content_fragment. */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the menu item and waits for a new screen of that class. */
    static Fragment open(MainActivity activity, int menuItem, Class<?> screenClass) {
        Fragment before = screen(activity);
        shadowOf(activity).clickMenuItem(menuItem);
        waitUntil(() -> screen(activity) != before && screenClass.isInstance(screen(activity)));
        return screen(activity);
    }

    static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** A call that another client of the server (a docking station, another phone) makes, with the app's Basic auth. */
    static JSONObject post(String path, String body) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String credentials = app.getString(R.string.api_username) + ":" + app.getString(R.string.api_password);
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    // ---- starting the app ----

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(main) != null);
        return main;
    }

    /** Biker 1 of the server's data file (balance 1000) as the app stores him, past the tutorial; camera and location allowed. */
    static void signIn() {
        prefs().edit().putString("UserID", "1").putString("UserFirstname", "Nikos").putString("UserLastname", "Papadopoulos")
                .putString("UserEmail", "nikos@example.com").putString("UserMobile", "+306912345678")
                .putString("UserMobileVerified", "1").putString("UserPaymentVerified", "1").putFloat("UserBalance", 1000)
                .putString("ViewedInfo", "1").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** MainActivity with the known biker signed in, on the map. */
    static MainActivity startSignedIn() {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        return activity;
    }

    static MainActivity startOnMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // on a first run the tutorial lies over the map in the same container
        waitUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MapActivity));
        return activity;
    }

    // ---- the map and its stations ----

    /** A GPS fix, 20 s after the last one; the app takes a fix every 10 s, wherever it is. */
    static void feedLocation(MainActivity activity, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(++fixes * 20_000_000_000L);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static GoogleMap mapOf(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen(activity).getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** A station as the server gave it to the app (StationsInfo). */
    static JSONObject station(String id) throws Exception {
        JSONArray stations = new JSONObject(prefs().getString("StationsInfo", "")).getJSONArray("stations");
        int i = 0;
        while (!stations.getJSONObject(i).getString("id").equals(id)) {
            i++;
        }
        return stations.getJSONObject(i);
    }

    static LatLng position(JSONObject station) throws Exception {
        return new LatLng(Double.parseDouble(station.getString("lat")), Double.parseDouble(station.getString("lng")));
    }

    /** My account, then My rentals, until the server's list has arrived. */
    static void openRentals(MainActivity activity) {
        menu(activity, R.id.menu_account);
        click(activity, R.id.btn_rentals);
        waitUntil(() -> activity.findViewById(R.id.btn_rent).hasOnClickListeners());
    }

    // ---- registration ----

    static View openRegister(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_register);
        waitUntil(() -> screen(main) instanceof RegisterActivity);
        return screen(main).getView();
    }

    /** Presses the terms dialog's OK until it closes (each press scrolls one page). */
    static void closeTerms() {
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 100 && terms.isShowing(); i++) {
            pressOk(terms);
        }
        assertFalse(terms.isShowing());
    }

    /** Presses OK and lets the smooth scroll run; Robolectric draws no frames, so the test computes the scroll. */
    static void pressOk(AlertDialog terms) {
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        terms.findViewById(R.id.scrollView1).computeScroll();
    }

    /** Registers Maria (mobile 6944123456) and returns the code that the SMS stand-in printed. */
    static String registerNewBiker(MainActivity main) {
        View form = openRegister(main);
        closeTerms();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            fillAndSubmit(form, "maria@example.com", "6944123456", "Agrinio1", "Agrinio1");
            waitUntil(() -> screen(main) instanceof VerificationActivity);
        } finally {
            System.setOut(out);
        }
        Matcher sms = Pattern.compile("SMS to \\+306944123456: (\\S+)").matcher(printed.toString());
        assertTrue(printed.toString(), sms.find());
        return sms.group(1);
    }

    /** Fills the form and submits it; a reply comes only when the looper idles. */
    static void fillAndSubmit(View form, String email, String mobile, String password, String again) {
        type(form, R.id.input_tax_id, "222333444");
        type(form, R.id.input_first_name, "Maria");
        type(form, R.id.input_last_name, "Georgiou");
        type(form, R.id.input_email, email);
        type(form, R.id.input_password, password);
        type(form, R.id.input_reEnterPassword, again);
        type(form, R.id.input_address, "Karaiskaki 5, Agrinio");
        type(form, R.id.input_birth_year, "1990");
        ViewGroup phone = (ViewGroup) form.findViewById(R.id.input_mobile);
        for (int i = 0; i < phone.getChildCount(); i++) {
            if (phone.getChildAt(i) instanceof EditText) {
                ((EditText) phone.getChildAt(i)).setText(mobile);
            }
        }
        if (!form.findViewById(R.id.btn_signup).isEnabled()) {
            form.findViewById(R.id.checkBox).performClick();
        }
        form.findViewById(R.id.btn_signup).performClick();
    }
}
