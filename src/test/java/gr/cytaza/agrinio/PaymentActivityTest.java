/*
 * Runs the top-up flow under Robolectric from the payment screen. Agreeing opens the card entry
 * activity, and its result leads to a 3-D Secure page in PaymentVivaWVActivity. That page's result
 * decides which dialog PaymentActivity shows and what it stores. Each hop between activities is
 * done by hand: the started activity is built from its intent, and its result code is passed back
 * with receiveResult. Tests cover approval, decline, leaving the secure page, an unreachable
 * gateway and bad card data, and check the stored balance and payment flag.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cooltechworks.creditcarddesign.CardEditActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest extends TestSupport {

    /**
     * The page finishes with RESULT_OK when it reaches this address.
     */
    private static final String REDIRECT = "http://www.payments.example/?action=viva_success";

    private MainActivity activity;
    /**
     * Kept from openSecurePage for confirmSecurePage, so the result goes back with the intent that
     * started the page.
     */
    private Intent secureRequest;

    @Before
    public void setUp() {
        // the known biker of the server's data file (balance 1000), signed in, topping up 10 euros
        prefs().edit().putString("PaymentAmount", "1000").commit();
        activity = startSignedIn();
        activity.openScreen(new PaymentActivity());
        // Also waits for the view, because the card button is looked up on it right after.
        waitUntil(() -> screen(activity) instanceof PaymentActivity && screen(activity).getView() != null);
    }

    /** A view under root that is an instance of type with that hint or text. */
    private static <T extends TextView> T find(View root, Class<T> type, String label) {
        // Matches hint or text exactly. String.valueOf turns a missing hint into "null", so such
        // views only match by their text.
        if (type.isInstance(root) && (label.equals(String.valueOf(((TextView) root).getHint()))
                || label.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Depth-first with children in order, so the first match in layout order wins. A non-group
        // view ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Agrees to pay, types the card into the card entry screen and hands its result back. */
    private void enterCard(String holder, String number, String expiry, String cvv) {
        screen(activity).getView().findViewById(R.id.btn_agreepayment).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardEditActivity.class.getName(), request.getComponent().getClassName());

        CardEditActivity card = Robolectric.buildActivity(CardEditActivity.class, request).setup().get();
        View form = card.findViewById(android.R.id.content);
        // Fields are found by their hints and the Done button by its text.
        find(form, android.widget.EditText.class, "Card holder").setText(holder);
        find(form, android.widget.EditText.class, "Card number").setText(number);
        find(form, android.widget.EditText.class, "MM/YY").setText(expiry);
        find(form, android.widget.EditText.class, "CVV").setText(cvv);
        find(form, android.widget.Button.class, "Done").performClick();
        // Done must finish the card screen. Its result code and intent are then passed to the main
        // activity as Android would.
        assertTrue(card.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    /** Waits for the 3-D Secure page and plays the browser: other pages, then the session redirect. */
    private PaymentVivaWVActivity openSecurePage() {
        ShadowActivity shadow = shadowOf(activity);
        // The secure page only starts after the gateway call returns, so the test polls. peek
        // leaves the intent for the get below.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        secureRequest = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PaymentVivaWVActivity.class.getName(), secureRequest.getComponent().getClassName());
        return Robolectric.buildActivity(PaymentVivaWVActivity.class, secureRequest).setup().get();
    }

    /** Confirms the 3-D Secure form: by a link to the redirect, or by its GET form, which drops the query. */
    private void confirmSecurePage(PaymentVivaWVActivity page, boolean byForm) {
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The page is loaded as data with a base URL, and that data must be the 3-D Secure form.
        assertTrue(shadowWebView.getLastLoadDataWithBaseURL().data.contains("3-D Secure"));
        // the gateway's own pages stay in the WebView
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8080/acs"));
        assertFalse(page.isFinishing());
        if (byForm) {
            // With byForm, the redirect is caught as the page starts loading the bare-query
            // address a submitted GET form gives.
            shadowWebView.getWebViewClient().onPageStarted(webView, "http://www.payments.example/?", null);
        } else {
            // By link, shouldOverrideUrlLoading returns true for the redirect, so the page handles
            // it instead of the WebView.
            assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT));
        }
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // No intent is returned; the result code alone carries the outcome.
        shadowOf(activity).receiveResult(secureRequest, Activity.RESULT_OK, null);
    }

    private AlertDialog waitForDialog(int message) {
        String text = activity.getString(message);
        // Waits for both the message and the dialog being shown, since an earlier dialog may still
        // be the latest.
        waitUntil(() -> text.equals(latestMessage()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void approvedPaymentIsRecordedCreditedAndShownInPayments() {
        // Without this the same card is declined, as the next test shows.
        server.setApprovePayments(true);
        enterCard("NIKOS PAPADOPOULOS", "4111111111111111", "12/30", "123");
        confirmSecurePage(openSecurePage(), false);

        waitForDialog(R.string.code_payment_success_amount_added);
        assertEquals("1", prefs().getString("UserPaymentVerified", ""));
        // Balance is in cents: 1000 plus the 1000 from PaymentAmount gives 2000, which shows later
        // as 20.00€.
        assertEquals(2000f, prefs().getFloat("UserBalance", 0), 0.001f);

        // Idling 4 s lets the delayed move to the payments screen happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil(() -> screen(activity) instanceof PaymentsActivity && screen(activity).getView() != null);
        assertEquals("Balance: 20.00€", text(screen(activity).getView(), R.id.balance));

        // adding more money starts from the amounts
        screen(activity).getView().findViewById(R.id.btn_addmoney).performClick();
        waitUntil(() -> screen(activity) instanceof SelectPriceActivity);
    }

    @Test
    public void declinedPaymentShowsFailureAndCreditsNothing() {
        enterCard("NIKOS PAPADOPOULOS", "4111111111111111", "12/30", "123");
        // Declined via the form path, so between them the two tests cover both ways of reaching
        // the redirect.
        confirmSecurePage(openSecurePage(), true);

        waitForDialog(R.string.code_insert_required_card_data);
        // A decline shows the card-data message under the payment-failure title.
        assertEquals(activity.getString(R.string.code_payment_failure), latestDialogTitle());
        assertEquals(1000f, prefs().getFloat("UserBalance", 0), 0.001f);
    }

    @Test
    public void leavingTheSecurePageShowsFailure() {
        enterCard("NIKOS PAPADOPOULOS", "4111111111111111", "12/30", "123");
        PaymentVivaWVActivity page = openSecurePage();
        // Back on the secure page cancels it, and the cancel is reported as a connection error.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        shadowOf(activity).receiveResult(secureRequest, Activity.RESULT_CANCELED, null);

        waitForDialog(R.string.code_viva_connection_error);
    }

    @Test
    public void anUnreachableGatewayClosesTheProgressAndAScreenOpenedMeanwhileStays() {
        server.stop();
        enterCard("NIKOS PAPADOPOULOS", "4111111111111111", "12/30", "123");
        // The progress dialog shown while the gateway is called, kept so the test can check that
        // the failure closes it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForDialog(R.string.code_viva_connection_error);
        assertFalse(progress.isShowing());

        open(activity, R.id.menu_stations, StationsActivity.class);
        // 3 s passes any delayed navigation after the failure; the stations screen opened
        // meanwhile must stay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen(activity) instanceof StationsActivity);
    }

    @Test
    public void missingShortOrRefusedCardShowsCardDialog() {
        // back from the card entry
        screen(activity).getView().findViewById(R.id.btn_agreepayment).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        CardEditActivity card = Robolectric.buildActivity(CardEditActivity.class, request).setup().get();
        // Backing out of card entry returns RESULT_CANCELED with no data.
        card.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        waitForDialog(R.string.code_insert_required_card_data).dismiss();

        // a short card number: no call to the gateway
        enterCard("NIKOS PAPADOPOULOS", "41111111", "12/30", "123");
        waitForDialog(R.string.code_insert_required_card_data).dismiss();

        // the gateway refuses a number that fails the Luhn check
        enterCard("NIKOS PAPADOPOULOS", "4111111111111112", "12/30", "123");
        waitForDialog(R.string.code_insert_required_card_data);
        // None of the three attempts started a secure page.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }
}
