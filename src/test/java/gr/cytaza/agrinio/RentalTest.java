/*
 * Rents bikes as the signed-in known biker, either by a typed code or by a QR code shown to the
 * camera preview, and checks what the app shows and stores. Each test starts on the map through
 * startSignedIn. locate feeds a GPS fix near station 1 and lets the looper deliver it. A rental
 * that starts switches to MapActivity and stores TheRentalID and TheBikeID. frame builds real NV21
 * images that hold a generated QR code, so the scanner decodes actual pixels.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Renting a bike by its code and by its QR code, as the known, paid-up biker of the server's data. */
@RunWith(RobolectricTestRunner.class)
public class RentalTest extends TestSupport {

    /**
     * Restarted signed in for each test; its content fragment is the screen under test.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        activity = startSignedIn();
    }

    /**
     * The caller must already be on a screen that has both the code field and the rent button.
     */
    void typeCodeAndRent(String code) {
        type(screen(activity).getView(), R.id.input_bike_code, code);
        click(activity, R.id.btn_rent_bike);
    }

    /** The phone, standing still by station 1, reports its place (MainActivity takes a fix every 10 s). */
    void locate() {
        feedLocation(activity, 38.6216, 21.4079);
        // Two seconds of looper time let the app's location handling run before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Checks the map's state during a running rental: the complete and unlock buttons are visible,
     * and the new-QR button is gone.
     */
    void assertMapShowsRental() {
        locate();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rental_complete).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_unlock_bike).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rental_new_qr).getVisibility());
    }

    @Test
    public void rentsByTypedCode() {
        locate();
        openRentals(activity);
        click(activity, R.id.btn_rent);
        typeCodeAndRent("AGR0005");

        // The rental request runs off the main thread, so the test waits for the switch to the
        // map.
        waitUntil(() -> screen(activity) instanceof MapActivity);
        assertEquals("Rental started", latestDialogTitle());
        // The first rental on a fresh server gets ID 1, and code AGR0005 is bike 5.
        assertEquals("1", prefs().getString("TheRentalID", ""));
        assertEquals("5", prefs().getString("TheBikeID", ""));
        assertMapShowsRental();
    }

    @Test
    public void rentsByQrCodeSeenByTheCamera() throws Exception {
        // Waits until the app has stored that no rental is open before it presses the new-QR
        // button.
        waitUntil(() -> prefs().getString("TheRentalID", "").equals("0"));
        locate();
        click(activity, R.id.btn_rental_new_qr);
        QrScanActivity scan = (QrScanActivity) screen(activity);
        // Advances the main looper ten seconds on the scan screen before the preview surface
        // exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.qr_preview);
        // Robolectric creates no surfaces, so the test calls surfaceCreated on each registered
        // callback itself, as the system would.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());  // the system's part
        }
        // The scanner's camera field is read directly so that frames can be fed to it.
        Camera camera = scan.camera;
        assertTrue(shadowOf(camera).isPreviewing());

        // a frame without a QR code is skipped; a code that names no bike is refused and the scanner
        // reads on; the bike's sticker rents it
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // Running the main looper lets the empty frame be handled, and the scanner stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof QrScanActivity);
        shadowOf(camera).invokePreviewCallback(frame(camera, "AGR9999"));
        // The server refuses the unknown code with a dialog, and the scanner keeps reading.
        waitUntil(() -> "The rental was not started".equals(latestDialogTitle()));
        assertTrue(screen(activity) instanceof QrScanActivity);
        shadowOf(camera).invokePreviewCallback(frame(camera, "AGR0007"));

        waitUntil(() -> screen(activity) instanceof MapActivity);
        // After the good code the camera has been released and the map is showing.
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
        // NV21 is a full-size luminance plane followed by half as many interleaved chroma bytes.
        // For example, a 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Every byte first gets 128, the neutral chroma value. The luminance plane is then
        // overwritten with 255, which is white.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        // With no text, an empty 1x1 matrix leaves the frame plain white. Otherwise QRCodeWriter
        // draws the code in a matrix of 300 by 300 pixels.
        BitMatrix qr = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // Centres the code. For a 640-wide preview and a 300-wide matrix, left = (640 - 300) / 2 =
        // 170.
        int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Each dark module sets luminance 0 at row top + y, column left + x.
                    nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
