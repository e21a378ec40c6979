package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

    /** Biker 1 signed in as RegisterActivity stores it, past the first run's tutorial; camera and location allowed. */
    static MainActivity startSignedIn() {
        prefs().edit().putString("UserID", "1").putString("UserFirstname", "Nikos").putString("UserLastname", "Papadopoulos")
                .putString("UserEmail", "nikos@example.com").putString("UserMobile", "+306912345678")
                .putString("UserMobileVerified", "1").putString("UserPaymentVerified", "1").putString("ViewedInfo", "1").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
        return activity;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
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

    /** A call that another client of the server (a docking station, another phone) makes. */
    static JSONObject post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        c.setDoOutput(true);
        MyFragment.authHeaders().forEach(c::setRequestProperty);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    void typeCodeAndRent(String code) {
        ((EditText) activity.findViewById(R.id.input_bike_code)).setText(code);
        click(activity, R.id.btn_rent_bike);
    }

    /** The phone reports a location (MainActivity takes one per 10 s and 10 m). */
    void locate(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(21.4079);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    void assertMapShowsRental() {
        locate(38.6230);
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
        assertEquals("1", prefs().getString("TheRentalID", ""));
        assertEquals("5", prefs().getString("TheBikeID", ""));
        assertMapShowsRental();
    }

    @Test
    public void rentsByQrCodeSeenByTheCamera() throws Exception {
        waitUntil(() -> prefs().getString("TheRentalID", "").equals("0"));
        locate(38.6216);
        click(activity, R.id.btn_rental_new_qr);
        QrScanActivity scan = (QrScanActivity) screen(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.qr_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());  // the system's part
        }
        Camera camera = scan.camera;
        assertTrue(shadowOf(camera).isPreviewing());

        // a frame without a QR code is skipped; one with the bike's sticker rents it
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof QrScanActivity);
        shadowOf(camera).invokePreviewCallback(frame(camera, "AGR0007"));

        waitUntil(() -> screen(activity) instanceof MapActivity);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("7", prefs().getString("TheBikeID", ""));
        assertMapShowsRental();
    }

    @Test
    public void refusesAnUnknownCodeAndASecondRental() throws Exception {
        openRentals(activity);
        click(activity, R.id.btn_rent);
        typeCodeAndRent("XYZ9999");
        waitUntil(() -> "The rental was not started".equals(latestDialogTitle()));

        ShadowAlertDialog.reset();
        post("/api/rental/add", "{\"biker_id\":\"1\",\"bike_code\":\"AGR0005\"}");
        typeCodeAndRent("AGR0006");
        waitUntil(() -> "The rental was not started".equals(latestDialogTitle()));
        assertTrue(screen(activity) instanceof NewRentalActivity);
        assertEquals("0", prefs().getString("TheRentalID", ""));
    }

    /** An NV21 preview frame of the camera's size: white, with the QR code of text (if any) in its luminance. */
    static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        BitMatrix qr = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
