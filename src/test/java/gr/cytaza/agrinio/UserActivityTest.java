package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.RentalTest.click;
import static gr.cytaza.agrinio.RentalTest.menu;
import static gr.cytaza.agrinio.RentalTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The account screen and the terms, from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    StubServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8080);
        activity = RentalTest.startSignedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndOpensItsScreens() {
        menu(activity, R.id.menu_account);
        assertEquals("Nikos Papadopoulos", text(R.id.user_name));
        assertEquals("nikos@example.com", text(R.id.user_email));
        assertEquals("+306912345678", text(R.id.user_mobile));

        int[] buttons = {R.id.btn_rentals, R.id.btn_payments, R.id.btn_report};
        Class<?>[] screens = {RentalsActivity.class, PaymentsActivity.class, ReportActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertTrue(screens[i].isInstance(screen(activity)));
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen(activity) instanceof UserActivity);
        }
    }

    @Test
    public void termsShowAllTwentyParts() {
        menu(activity, R.id.menu_terms);
        String shown = text(R.id.termsText);
        for (int i = 1; i <= 20; i++) {
            int id = activity.getResources().getIdentifier("terms" + i, "string", activity.getPackageName());
            String part = Html.fromHtml(activity.getString(id)).toString().trim();
            assertTrue("terms" + i, shown.contains(part));
        }
    }
}
