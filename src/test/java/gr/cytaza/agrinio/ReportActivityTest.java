/*
 * Tests the problem report screen, reached from the account menu in setUp. setUp also clears
 * earlier dialogs and sends standard output to a buffer so the sent report text can be found
 * there. tearDown puts the original stream back.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The problem report (My account, Report a problem). */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest extends TestSupport {

    MainActivity activity;
    /**
     * Kept so tearDown can restore standard output.
     */
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        activity = startSignedIn();
        menu(activity, R.id.menu_account);
        click(activity, R.id.btn_report);
        // Clearing the dialogs lets the blank-message test assert that none was shown.
        ShadowAlertDialog.reset();
        // Autoflush is on, so printed text reaches the buffer at once.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    @Test
    public void sendsTheReportAndReturnsToTheAccount() {
        SubsamplingScaleImageView bikeImage = (SubsamplingScaleImageView) activity.findViewById(R.id.bikeImage);
        // Waits until the bike image has loaded its source before tapping the info button.
        waitUntil(() -> bikeImage.getSWidth() > 0);
        click(activity, R.id.bike_info);
        assertEquals("Bike parts", latestDialogTitle());

        type(screen(activity).getView(), R.id.input_problem, "Flat tyre\non AGR-05");
        click(activity, R.id.btn_send_report);
        waitUntil(() -> "Report sent".equals(latestDialogTitle()));
        // The newline typed in the message arrives as an HTML line break.
        assertTrue(printed.toString().contains("Flat tyre<br />on AGR-05"));

        // Four seconds after the thank-you dialog the app returns to the account screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen(activity) instanceof UserActivity);
    }

    @Test
    public void aScreenOpenedDuringTheThankYouStays() {
        type(screen(activity).getView(), R.id.input_problem, "Bell broken");
        click(activity, R.id.btn_send_report);
        waitUntil(() -> "Report sent".equals(latestDialogTitle()));
        // Opening a screen during those four seconds keeps it; the delayed return does not replace
        // it.
        open(activity, R.id.menu_stations, StationsActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen(activity) instanceof StationsActivity);
    }

    @Test
    public void aBlankMessageSendsNothing() {
        // Text made only of spaces counts as blank.
        type(screen(activity).getView(), R.id.input_problem, "   ");
        click(activity, R.id.btn_send_report);
        // a request would show its progress dialog at once
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen(activity) instanceof ReportActivity);
    }
}
