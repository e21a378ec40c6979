package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8080);
        main = startMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void termsCloseOnlyAtTheirEndAndTheCheckboxGatesTheButton() {
        View form = openRegister(main);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());

        pressOk(terms);
        assertTrue("the first OK only scrolls", terms.isShowing());
        closeTerms();
        assertFalse("closed at the end", terms.findViewById(R.id.scrollView1).canScrollVertically(1));

        form.findViewById(R.id.termslink).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(terms, again);
        assertTrue(again.isShowing());
        assertEquals(main.getString(R.string.code_terms_capital), shadowOf(again).getTitle().toString());

        View button = form.findViewById(R.id.btn_signup);
        assertFalse(button.isEnabled());
        form.findViewById(R.id.checkBox).performClick();
        assertTrue(button.isEnabled());
        form.findViewById(R.id.checkBox).performClick();
        assertFalse(button.isEnabled());
    }

    @Test
    public void goodDataRegistersStoresTheUserAndOpensVerification() {
        String code = registerNewBiker(main);

        assertTrue(code.matches("\\d+"));
        assertEquals("+306944123456", prefs("UserMobile"));
        assertEquals("Maria", prefs("UserFirstname"));
        assertEquals("0", prefs("UserMobileVerified"));
        assertFalse(prefs("UserID").equals("0"));
    }

    @Test
    public void landlineInvalidMobileAndTakenEmailAreRefused() {
        View form = openRegister(main);
        closeTerms();

        fillAndSubmit(form, "maria@example.com", "+30 2101234567");
        AlertDialog landline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.code_use_valid_mobile), latestMessage());
        fillAndSubmit(form, "maria@example.com", "12345");
        assertNotSame(landline, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.code_use_valid_mobile), latestMessage());

        // the known biker's email (stand-in server's data file)
        fillAndSubmit(form, "nikos@example.com", "6944123456");
        waitUntil(() -> main.getString(R.string.code_info_required).equals(latestMessage()));
        assertTrue(content(main) instanceof RegisterActivity);
        assertEquals("0", prefs("UserID"));
    }

    // ---- shared with the other tests of this area ----

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> content(main) != null);
        return main;
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static View openRegister(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_register);
        waitUntil(() -> content(main) instanceof RegisterActivity);
        return content(main).getView();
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
            fillAndSubmit(form, "maria@example.com", "6944123456");
            waitUntil(() -> content(main) instanceof VerificationActivity);
        } finally {
            System.setOut(out);
        }
        Matcher sms = Pattern.compile("SMS to \\+306944123456: (\\S+)").matcher(printed.toString());
        assertTrue(printed.toString(), sms.find());
        return sms.group(1);
    }

    static void fillAndSubmit(View form, String email, String mobile) {
        type(form, R.id.input_tax_id, "222333444");
        type(form, R.id.input_first_name, "Maria");
        type(form, R.id.input_last_name, "Georgiou");
        type(form, R.id.input_email, email);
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
        idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static String prefs(String key) {
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).getString(key, "0");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
