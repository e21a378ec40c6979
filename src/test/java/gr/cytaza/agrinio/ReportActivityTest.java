package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.RentalTest.click;
import static gr.cytaza.agrinio.RentalTest.screen;
import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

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

import stubserver.StubServer;

/** The problem report (My account, Report a problem). */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    StubServer server;
    MainActivity activity;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8080);
        activity = RentalTest.startSignedIn();
        RentalTest.menu(activity, R.id.menu_account);
        click(activity, R.id.btn_report);
        ShadowAlertDialog.reset();
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        server.stop();
    }

    @Test
    public void sendsTheReportAndReturnsToTheAccount() {
        SubsamplingScaleImageView bikeImage = (SubsamplingScaleImageView) activity.findViewById(R.id.bikeImage);
        waitUntil(() -> bikeImage.getSWidth() > 0);
        click(activity, R.id.bike_info);
        assertEquals("Bike parts", RentalTest.latestDialogTitle());

        ((EditText) activity.findViewById(R.id.input_problem)).setText("Flat tyre\non AGR-05");
        click(activity, R.id.btn_send_report);
        waitUntil(() -> "Report sent".equals(RentalTest.latestDialogTitle()));
        assertTrue(printed.toString().contains("Flat tyre<br />on AGR-05"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(screen(activity) instanceof UserActivity);
    }

    @Test
    public void aBlankMessageSendsNothing() {
        ((EditText) activity.findViewById(R.id.input_problem)).setText("   ");
        click(activity, R.id.btn_send_report);
        // a request would show its progress dialog at once
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen(activity) instanceof ReportActivity);
    }
}
