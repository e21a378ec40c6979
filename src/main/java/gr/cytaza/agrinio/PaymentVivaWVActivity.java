package gr.cytaza.agrinio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The card's 3-D Secure page: shows the redirectToACSForm HTML that the payment gateway sent.
 * When the page goes on to the sessionRedirectUrl that PaymentActivity gave the gateway, the
 * check is done and the screen finishes with RESULT_OK; back finishes with RESULT_CANCELED.
 */
public class PaymentVivaWVActivity extends Activity {

    // the sessionRedirectUrl that PaymentActivity sends with the card
    static final String SESSION_REDIRECT_URL = "http://www.payments.example/?action=viva_success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_viva);

        String form = getIntent().getStringExtra("redirectToACSForm");

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isSessionRedirect(url)) {
                    done();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isSessionRedirect(url)) {
                    view.stopLoading();
                    done();
                    return;
                }
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.loadDataWithBaseURL(ApiHelper.getAPI_viva().get("viva_api_url"), form, "text/html", "UTF-8", null);
    }

    // the gateway's page may go there with its own query (a GET form replaces the query)
    private static boolean isSessionRedirect(String url) {
        Uri page = Uri.parse(url);
        Uri redirect = Uri.parse(SESSION_REDIRECT_URL);
        return redirect.getHost().equals(page.getHost()) && redirect.getPath().equals(page.getPath());
    }

    private void done() {
        if (!isFinishing()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
