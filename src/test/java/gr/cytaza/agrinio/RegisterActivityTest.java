/*
 * Drives the registration screen, opened from MainActivity's menu, and checks which form data it
 * accepts. Each test starts the app fresh and uses the shared helpers. openRegister shows the form
 * with its terms dialog on top, closeTerms pages through that dialog, and fillAndSubmit fills
 * every field and presses sign-up. Results are read from the latest alert dialog, the fragment on
 * screen and the default shared preferences, where the app keeps the user's data.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends TestSupport {

    /**
     * Rebuilt for each test by setUp; screen() reads the fragment in its content container.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = startMain();
    }

    @Test
    public void termsCloseOnlyAtTheirEndAndTheCheckboxGatesTheButton() {
        // Opening the form also opens the terms dialog, so the latest alert dialog is the terms.
        View form = openRegister(main);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());

        pressOk(terms);
        assertTrue("the first OK only scrolls", terms.isShowing());
        closeTerms();
        // closeTerms presses OK until the dialog hides. The scroll view can then scroll no further
        // down, which shows that the dialog only closes once its end is reached.
        assertFalse("closed at the end", terms.findViewById(R.id.scrollView1).canScrollVertically(1));

        form.findViewById(R.id.termslink).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The link builds a new dialog instead of reshowing the closed one.
        assertNotSame(terms, again);
        assertTrue(again.isShowing());
        assertEquals(main.getString(R.string.code_terms_capital), latestDialogTitle());

        View button = form.findViewById(R.id.btn_signup);
        // The button starts disabled, and each tap on the checkbox toggles it, so a second tap
        // disables it again.
        assertFalse(button.isEnabled());
        form.findViewById(R.id.checkBox).performClick();
        assertTrue(button.isEnabled());
        form.findViewById(R.id.checkBox).performClick();
        assertFalse(button.isEnabled());
    }

    @Test
    public void goodDataRegistersStoresTheUserAndOpensVerification() {
        String code = registerNewBiker(main);

        // registerNewBiker takes the code from the SMS line printed to standard output, and the
        // code must be all digits.
        assertTrue(code.matches("\\d+"));
        assertEquals("+306944123456", prefs("UserMobile"));
        assertEquals("Maria", prefs("UserFirstname"));
        // A key that was never stored would also read "0" through prefs(key), so the user ID check
        // below shows that a real ID was saved.
        assertEquals("0", prefs("UserMobileVerified"));
        assertFalse(prefs("UserID").equals("0"));
    }

    @Test
    public void landlineInvalidMobileAndTakenEmailAreRefused() {
        View form = openRegister(main);
        closeTerms();

        // The number has a country code and spaces but is a landline, so it gets the valid-mobile
        // message.
        fillAndSubmit(form, "maria@example.com", "+30 2101234567", "Agrinio1", "Agrinio1");
        AlertDialog landline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.code_use_valid_mobile), latestMessage());
        fillAndSubmit(form, "maria@example.com", "12345", "Agrinio1", "Agrinio1");
        // A new dialog appeared, so the same message below comes from this submit and not from the
        // one before.
        assertNotSame(landline, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.code_use_valid_mobile), latestMessage());

        // the typed password: too weak, or not typed the same twice
        fillAndSubmit(form, "maria@example.com", "6944123456", "agrinio", "agrinio");
        assertEquals(main.getString(R.string.code_use_valid_password), latestMessage());
        // Clearing the dialogs means the mismatch check cannot pass on the weak-password dialog,
        // which has the same message.
        ShadowAlertDialog.reset();
        fillAndSubmit(form, "maria@example.com", "6944123456", "Agrinio1", "Agrinio2");
        assertEquals(main.getString(R.string.code_use_valid_password), latestMessage());

        // the known biker's email (stand-in server's data file)
        fillAndSubmit(form, "nikos@example.com", "6944123456", "Agrinio1", "Agrinio1");
        // A taken email is only known once the server replies, so the test waits for the message.
        // Afterwards the form stays open and no user ID is stored.
        waitUntil(() -> main.getString(R.string.code_info_required).equals(latestMessage()));
        assertTrue(screen(main) instanceof RegisterActivity);
        assertEquals("0", prefs("UserID"));
    }
}
