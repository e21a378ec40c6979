/*
 * Tests choosing a top-up amount and the payment screen that follows. openSelectPrice starts the
 * app signed in and shows the amount screen. Tapping an amount opens a confirm dialog. Its OK
 * stores the amount in cents under PaymentAmount and moves on to PaymentActivity, while its cancel
 * removes that key. The last test shows an unpaid new user starting on payment of the sign-up fee.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectPriceActivityTest extends TestSupport {

    /** The known biker of the server's data file, signed in, on the amounts. */
    private MainActivity openSelectPrice() {
        MainActivity activity = startSignedIn();
        // The screen is swapped in directly, and callers need its view, so the wait covers both.
        activity.openScreen(new SelectPriceActivity());
        waitUntil(() -> screen(activity) instanceof SelectPriceActivity && screen(activity).getView() != null);
        return activity;
    }

    @Test
    public void choosingAnAmountStoresItInCentsAndPaymentShowsIt() {
        MainActivity activity = openSelectPrice();
        View root = screen(activity).getView();
        // project 1 offers 5, 10, 20 and 50 euros
        assertEquals(View.GONE, root.findViewById(R.id.radioPrice2).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.radioPrice3).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.radioPrice50).getVisibility());

        // Tapping 10 euros titles the dialog "10 €". OK then stores 1000, because 10 euros is 1000
        // cents.
        root.findViewById(R.id.radioPrice10).performClick();
        assertEquals("10 €", latestDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1000", prefs().getString("PaymentAmount", ""));
        waitUntil(() -> screen(activity) instanceof PaymentActivity && screen(activity).getView() != null);
        // The payment screen shows the stored cents divided by 100 with two decimals: 1000 gives
        // 10.00.
        assertEquals("Amount: 10.00€", text(screen(activity).getView(), R.id.amount));
        assertEquals(activity.getString(R.string.code_update_account_with_amount), text(screen(activity).getView(), R.id.amountText));
    }

    @Test
    public void cancellingTheAmountRemovesIt() {
        // An earlier amount is stored first, so the test shows that cancel removes it rather than
        // simply adding none.
        prefs().edit().putString("PaymentAmount", "5000").commit();
        MainActivity activity = openSelectPrice();

        screen(activity).getView().findViewById(R.id.radioPrice20).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs().contains("PaymentAmount"));
        // After cancel the amount screen stays.
        assertTrue(screen(activity) instanceof SelectPriceActivity);
    }

    @Test
    public void newUserStartsOnPaymentOfTheSignUpFee() {
        signIn();
        // A user who is not payment-verified and has a zero balance is sent to payment when the
        // app starts.
        prefs().edit().putString("UserPaymentVerified", "0").putFloat("UserBalance", 0).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitUntil(() -> screen(activity) instanceof PaymentActivity && screen(activity).getView() != null);
        // api_initial_fee is 500 cents
        assertEquals("Amount: 5.00€", text(screen(activity).getView(), R.id.amount));
        assertEquals(activity.getString(R.string.code_signup_amount), text(screen(activity).getView(), R.id.amountText));
    }
}
