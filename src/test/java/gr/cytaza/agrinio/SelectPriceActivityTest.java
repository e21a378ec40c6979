package gr.cytaza.agrinio;

import static gr.cytaza.agrinio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectPriceActivityTest {

    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8080);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // the known biker of the server's data file, signed in
        prefs.edit().putString("ViewedInfo", "1").putString("UserID", "1").putString("UserMobileVerified", "1")
                .putString("UserPaymentVerified", "1").putFloat("UserBalance", 1000).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) screen(activity).getView().findViewById(id)).getText().toString();
    }

    private MainActivity openSelectPrice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> screen(activity) instanceof MapActivity);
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

        root.findViewById(R.id.radioPrice10).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("10 €", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1000", prefs.getString("PaymentAmount", ""));
        waitUntil(() -> screen(activity) instanceof PaymentActivity && screen(activity).getView() != null);
        assertEquals("Amount: 10.00€", text(activity, R.id.amount));
        assertEquals(activity.getString(R.string.code_update_account_with_amount), text(activity, R.id.amountText));
    }

    @Test
    public void cancellingTheAmountRemovesIt() {
        prefs.edit().putString("PaymentAmount", "5000").commit();
        MainActivity activity = openSelectPrice();

        screen(activity).getView().findViewById(R.id.radioPrice20).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains("PaymentAmount"));
        assertTrue(screen(activity) instanceof SelectPriceActivity);
    }

    @Test
    public void newUserStartsOnPaymentOfTheSignUpFee() {
        prefs.edit().putString("UserPaymentVerified", "0").putFloat("UserBalance", 0).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitUntil(() -> screen(activity) instanceof PaymentActivity && screen(activity).getView() != null);
        // api_initial_fee is 500 cents
        assertEquals("Amount: 5.00€", text(activity, R.id.amount));
        assertEquals(activity.getString(R.string.code_signup_amount), text(activity, R.id.amountText));
    }
}
