/*
 * Starts a signed-in main activity, opens the account screen from the options menu and checks the
 * user's name, email and mobile; then checks that each of three buttons opens its screen and that
 * back returns to the account screen. A second test opens the terms and checks that all twenty
 * terms strings appear in them.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screen and the terms, from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest extends TestSupport {

    MainActivity activity;

    @Before
    public void setUp() {
        activity = startSignedIn();
    }

    @Test
    public void showsTheUserAndOpensItsScreens() {
        menu(activity, R.id.menu_account);
        assertEquals("Nikos Papadopoulos", text(screen(activity).getView(), R.id.user_name));
        assertEquals("nikos@example.com", text(screen(activity).getView(), R.id.user_email));
        assertEquals("+306912345678", text(screen(activity).getView(), R.id.user_mobile));

        // The arrays are paired by index: button i must open screen i.
        int[] buttons = {R.id.btn_rentals, R.id.btn_payments, R.id.btn_report};
        Class<?>[] screens = {RentalsActivity.class, PaymentsActivity.class, ReportActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertTrue(screens[i].isInstance(screen(activity)));
            activity.onBackPressed();
            // Idling the main looper runs the work that back queued before the account screen is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen(activity) instanceof UserActivity);
        }
    }

    @Test
    public void termsShowAllTwentyParts() {
        menu(activity, R.id.menu_terms);
        String shown = text(screen(activity).getView(), R.id.termsText);
        for (int i = 1; i <= 20; i++) {
            int id = activity.getResources().getIdentifier("terms" + i, "string", activity.getPackageName());
            // Each part is read as rendered, trimmed text rather than markup, so it can be
            // compared with the shown text.
            String part = Html.fromHtml(activity.getString(id)).toString().trim();
            assertTrue("terms" + i, shown.contains(part));
        }
    }
}
