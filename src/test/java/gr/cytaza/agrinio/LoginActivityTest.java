/*
 * Drives sign-in through the tax-id web login end to end under Robolectric. The menu opens
 * LoginActivity, and its button starts TaxisActivity for a result. The helper then plays the
 * browser: it submits the login form over HTTP and feeds page events, page HTML and the script
 * result into TaxisActivity. The returned intent is delivered to MainActivity, and its next screen
 * and stored preferences tell a known tax id from an unknown one.
 */
package gr.cytaza.agrinio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestSupport {

    private MainActivity main;

    @Before
    public void setUp() {
        main = startMain();
    }

    @Test
    public void aKnownTaxIdSignsTheBikerIn() throws Exception {
        // the known biker of the stand-in server's data file
        signInWithTaxis("123456789", "Nikos", "Papadopoulos", "1985");

        // The screen changes asynchronously after MainActivity gets the result, so the test polls
        // rather than asserting at once.
        waitUntil(() -> screen(main) instanceof MapActivity);
        assertEquals("1", prefs("UserID"));
        assertEquals("+306912345678", prefs("UserMobile"));
        assertEquals("1", prefs("UserPaymentVerified"));
    }

    @Test
    public void anUnknownTaxIdOpensRegistrationPrefilledReadOnly() throws Exception {
        signInWithTaxis("555666777", "Maria", "Georgiou", "1990");

        waitUntil(() -> screen(main) instanceof RegisterActivity);
        View form = screen(main).getView();
        EditText taxId = (EditText) form.findViewById(R.id.input_tax_id);
        EditText lastName = (EditText) form.findViewById(R.id.input_last_name);
        EditText email = (EditText) form.findViewById(R.id.input_email);
        assertEquals("555666777", taxId.getText().toString());
        assertEquals("Georgiou", lastName.getText().toString());
        assertFalse(taxId.isEnabled());
        assertFalse(lastName.isEnabled());
        assertTrue(email.isEnabled());
        // On this path both keys stay at "0", so nobody is signed in.
        assertEquals("0", prefs("UserID"));
        assertEquals("0", prefs("TaxisAFM"));
    }

    /**
     * Sign in → TaxisActivity; the test plays the browser: it fills and posts the stand-in's form
     * over HTTP, and gives TaxisActivity the page events and the script's result.
     */
    private void signInWithTaxis(String taxId, String first, String last, String year) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_login);
        waitUntil(() -> screen(main) instanceof LoginActivity);
        screen(main).getView().findViewById(R.id.btn_login_taxis).performClick();
        // Taking the next for-result intent checks that TaxisActivity was requested and keeps the
        // intent for returning the result at the end.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TaxisActivity.class.getName(), started.intent.getComponent().getClassName());

        TaxisActivity taxis = Robolectric.buildActivity(TaxisActivity.class, started.intent).setup().get();
        WebView webView = (WebView) taxis.findViewById(R.id.wvBrowser);
        ShadowWebView browser = shadowOf(webView);
        String formUrl = browser.getLastLoadedUrl();
        assertEquals("http://localhost:8080/auth/taxis", formUrl);
        // The first finished page is the login form itself. The null evaluated script shows that
        // TaxisActivity runs nothing on it.
        browser.getWebViewClient().onPageFinished(webView, formUrl);
        assertNull("the form page is not read", browser.getLastEvaluatedJavascript());

        FormElement form = (FormElement) Jsoup.connect(formUrl).get().selectFirst("form");
        form.selectFirst("[name=taxid]").val(taxId);
        form.selectFirst("[name=firstname]").val(first);
        form.selectFirst("[name=lastname]").val(last);
        form.selectFirst("[name=birthyear]").val(year);
        // Jsoup posts with the form's own method and action and follows redirects, so posted.url()
        // is the address of the final page.
        Connection.Response posted = form.submit().execute();
        Document page = posted.parse();
        // With pretty printing off, html() keeps the markup as served, as innerHTML in a browser
        // would.
        page.outputSettings().prettyPrint(false);

        browser.getWebViewClient().onPageFinished(webView, posted.url().toString());
        // the script hands '<html>' + the html element's innerHTML + '</html>' to HtmlViewer
        Object htmlViewer = browser.getJavascriptInterface("HtmlViewer");
        // Calls the registered HtmlViewer object the way the page script would, with the same
        // wrapped markup. JSONObject.quote escapes / as \/ and a WebView result does not, so the
        // next step undoes that.
        String result = ((MyJavaScriptInterface) htmlViewer).showHTML("<html>" + page.selectFirst("html").html() + "</html>");
        // evaluateJavascript gives a string result as a JSON literal, with '<' as \u003C
        browser.getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote(result).replace("\\/", "/").replace("<", "\\u003C"));

        // TaxisActivity finishes with RESULT_OK for known and unknown tax ids alike. Only
        // MainActivity's handling tells the two apart.
        assertTrue(taxis.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(taxis).getResultCode());
        Intent answer = shadowOf(taxis).getResultIntent();
        // Robolectric does not route results by itself, so the result is handed to MainActivity
        // with the intent that started TaxisActivity.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, answer);
    }
}
