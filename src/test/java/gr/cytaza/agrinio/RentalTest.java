package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Renting a bike by its code and by its QR code, as the known, paid-up biker of the server's data. */
@RunWith(RobolectricTestRunner.class)
public class RentalTest {

    StubServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8080);
        activity = startSignedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The known biker (id 1) signed in as RegisterActivity stores it; the app started with camera and location allowed. */
    static MainActivity startSignedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UserID", "1").putString("UserFirstname", "Nikos").putString("UserLastname", "Papadopoulos")
                .putString("UserEmail", "nikos@example.com").putString("UserMobile", "+306912345678")
                .putString("UserMobileVerified", "1").putString("UserPaymentVerified", "1").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        return activity;
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** My account, then My rentals, until the server's list has arrived. */
    static void openRentals(MainActivity activity) {
        menu(activity, R.id.menu_account);
        click(activity, R.id.btn_rentals);
        waitUntil(() -> activity.findViewById(R.id.btn_rent).hasOnClickListeners());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A call to the server as another client (the docking station) makes it. */
    static JSONObject post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", MyFragment.authHeaders().get("Authorization"));
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The shown alert dialog with that title (a progress dialog may be on top of it). */
    static AlertDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    void typeCodeAndRent(String code) {
        ((EditText) activity.findViewById(R.id.input_bike_code)).setText(code);
        click(activity, R.id.btn_rent_bike);
    }

    /** With a location, the map shows the buttons of an open rental. */
    void assertMapShowsRental() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(38.6216);
        location.setLongitude(21.4079);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rental_complete).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_unlock_bike).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rental_new_qr).getVisibility());
    }

    @Test
    public void rentsByTypedCode() {
        openRentals(activity);
        click(activity, R.id.btn_rent);
        typeCodeAndRent("AGR0005");

        waitUntil(() -> screen(activity) instanceof MapActivity);
        assertEquals("Rental started", latestDialogTitle());
        assertEquals("5", prefs().getString("TheBikeID", ""));
        assertEquals("1", prefs().getString("TheRentalID", ""));
        assertMapShowsRental();
    }

    @Test
    public void rentsByQrCodeSeenByTheCamera() throws Exception {
        waitUntil(() -> prefs().getString("TheRentalID", "").equals("0"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(38.6216);
        location.setLongitude(21.4079);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(activity, R.id.btn_rental_new_qr);
        QrScanActivity scan = (QrScanActivity) screen(activity);

        // the system creates the preview's surface
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.qr_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = scan.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();

        // a frame without a QR code is skipped; one with the bike's sticker rents it
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof QrScanActivity);
        shadowOf(camera).invokePreviewCallback(frame("AGR0007", size.width, size.height));

        waitUntil(() -> screen(activity) instanceof MapActivity);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("7", prefs().getString("TheBikeID", ""));
        assertMapShowsRental();
    }

    @Test
    public void refusesAnUnknownCodeAndASecondRental() {
        openRentals(activity);
        click(activity, R.id.btn_rent);
        typeCodeAndRent("XYZ9999");
        waitUntil(() -> "The rental was not started".equals(latestDialogTitle()));
        assertTrue(screen(activity) instanceof NewRentalActivity);

        typeCodeAndRent("AGR0005");
        waitUntil(() -> screen(activity) instanceof MapActivity);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        typeCodeAndRent("AGR0006");
        waitUntil(() -> "The rental was not started".equals(latestDialogTitle()));
        assertTrue(screen(activity) instanceof NewRentalActivity);
        assertEquals("5", prefs().getString("TheBikeID", ""));
    }

    /** An NV21 preview frame: white, with the QR code of text (if any) in the middle of its luminance. */
    static byte[] frame(String text, int width, int height) throws Exception {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            int left = (width - qr.getWidth()) / 2, top = (height - qr.getHeight()) / 2;
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
