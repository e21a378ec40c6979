package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.RegisterActivityTest.content;
import static gr.cytaza.agrinio.RegisterActivityTest.prefs;
import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8080);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSmsCodeVerifiesTheMobileAndAWrongCodeIsRefused() {
        MainActivity main = RegisterActivityTest.startMain();
        String code = RegisterActivityTest.registerNewBiker(main);

        View screen = content(main).getView();
        assertTrue(((TextView) screen.findViewById(R.id.verification_text)).getText().toString().contains("+306944123456"));

        ((EditText) screen.findViewById(R.id.input_code)).setText(code + "1");
        screen.findViewById(R.id.btn_verify).performClick();
        waitUntil(() -> main.getString(R.string.code_verification_wrong_code).equals(RegisterActivityTest.latestMessage()));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.code_verification_failure), shadowOf(refused).getTitle().toString());
        assertTrue(content(main) instanceof VerificationActivity);
        assertEquals("0", prefs("UserMobileVerified"));

        ((EditText) screen.findViewById(R.id.input_code)).setText(code);
        screen.findViewById(R.id.btn_verify).performClick();
        waitUntil(() -> content(main) instanceof PaymentActivity);
        assertEquals("1", prefs("UserMobileVerified"));
    }
}
