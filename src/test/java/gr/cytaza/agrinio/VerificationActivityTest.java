/*
 * Registers a new biker and checks that the verification screen names the mobile. A wrong SMS code
 * gets a failure dialog and leaves the mobile unverified; the right code marks it verified and
 * moves on to the payment screen.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest extends TestSupport {

    @Test
    public void theSmsCodeVerifiesTheMobileAndAWrongCodeIsRefused() {
        MainActivity main = startMain();
        String code = registerNewBiker(main);

        View screen = screen(main).getView();
        assertTrue(text(screen, R.id.verification_text).contains("+306944123456"));

        // Adding a digit gives a code that cannot match the one sent.
        type(screen, R.id.input_code, code + "1");
        screen.findViewById(R.id.btn_verify).performClick();
        waitUntil(() -> main.getString(R.string.code_verification_wrong_code).equals(latestMessage()));
        assertEquals(main.getString(R.string.code_verification_failure), latestDialogTitle());
        assertTrue(screen(main) instanceof VerificationActivity);
        assertEquals("0", prefs("UserMobileVerified"));

        type(screen, R.id.input_code, code);
        screen.findViewById(R.id.btn_verify).performClick();
        waitUntil(() -> screen(main) instanceof PaymentActivity);
        assertEquals("1", prefs("UserMobileVerified"));
    }
}
