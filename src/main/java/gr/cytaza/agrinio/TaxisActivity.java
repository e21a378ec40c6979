/*
 * Signs the user in through a web page and hands the outcome back to the calling activity.
 * onCreate loads api_url + "/auth/taxis" into a JavaScript-enabled WebView that keeps all
 * navigation inside itself and shows a loading overlay while pages load. When a page under the
 * callback path (live or /test) finishes, a script sends the page HTML to the HtmlViewer
 * interface. The returned value is unescaped and parsed as JSON. A count of "-1" stores the user's
 * details and returns "register", a count of "1" returns "login" with the biker JSON, and both
 * finish with RESULT_OK.
 */
package gr.cytaza.agrinio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TaxisActivity extends Activity{

    /**
     * This overlay is toggled only through showLoading and hideLoading, which both skip the call
     * when the view is null.
     */
    public LinearLayout mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxis);

        mLoading = (LinearLayout) findViewById(R.id.my_loading_layout);

        String api_url = SecurePreferences.getStringValue(this, "api_url", "");
        String url_taxis = api_url+"/auth/taxis";

        openWebView(url_taxis);
    }

    public void openWebView(String url) {
        WebView TaxisWebView = (WebView) findViewById(R.id.wvBrowser);

        WebSettings webSettings = TaxisWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // The name "HtmlViewer" has to match the object name used in the script that is evaluated
        // on the callback page.
        TaxisWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");

        TaxisWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView and true is returned, so no external
                // browser is opened.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay is hidden after every page finishes and shown again below only while
                // a callback page is being parsed.
                hideLoading();
                String api_url = SecurePreferences.getStringValue(TaxisActivity.this, "api_url", "");
                String url_taxis = api_url+"/auth/taxis/callback";
                String url_taxis_test = api_url+"/test/auth/taxis/callback";

                // Both the live callback prefix and the test callback prefix are accepted, and
                // nothing is checked when api_url is empty.
                if (!api_url.isEmpty() && url != null && (url.startsWith(url_taxis) || url.startsWith(url_taxis_test))) {
                    showLoading();
                    view.evaluateJavascript(
                            "javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", // Passes the page HTML to the HtmlViewer interface
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String html) {
                                    try {
                                        Document doc = Jsoup.parseBodyFragment(removeUTFCharacters(html).toString());
                                        Element bodyElement = doc.body();
                                        String jsonString = bodyElement.text().replace("\\", "");
                                        jsonString = jsonString.substring(1, jsonString.length() - 1);
                                        JSONObject json_obj = new JSONObject(jsonString);
                                        // A count of "-1" leads to register and "1" leads to
                                        // login. Any other count sets no result and leaves the
                                        // page open with the overlay still shown.
                                        if (json_obj.getString("count").equals("-1")) {
                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TaxisActivity.this);
                                            SharedPreferences.Editor editor = sharedPref.edit();

                                            editor.putString("TaxisAFM", json_obj.getJSONObject("userInfo").getString("taxid"));
                                            editor.putString("TaxisFirstname", json_obj.getJSONObject("userInfo").getString("firstname"));
                                            editor.putString("TaxisLastname", json_obj.getJSONObject("userInfo").getString("lastname"));
                                            editor.putString("TaxisBirthyear", json_obj.getJSONObject("userInfo").getString("birthyear"));
                                            // commit writes synchronously, so the details are
                                            // saved before finish returns control to the caller.
                                            editor.commit();

                                            Intent result = new Intent();
                                            result.putExtra("action", "register");
                                            TaxisActivity.this.setResult(RESULT_OK, result);
                                            finish();
                                        } else if (json_obj.getString("count").equals("1")) {
                                            Intent result = new Intent();
                                            result.putExtra("action", "login");
                                            // The biker object travels to the caller as a JSON
                                            // string in the "biker" extra.
                                            result.putExtra("biker", json_obj.getJSONObject("biker").toString());
                                            TaxisActivity.this.setResult(RESULT_OK, result);
                                            finish();
                                        }
                                    }catch (Exception e){
                                        // an unreadable reply: back to the sign-in screen, with no result
                                        e.printStackTrace();
                                        hideLoading();
                                        finish();
                                    }
                                }
                            });
                }
            }
        });

        //load web page
        TaxisWebView.loadUrl(url);
    }

    private void showLoading() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
        }
    }

    public static StringBuffer removeUTFCharacters(String data) {
        Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
        Matcher m = p.matcher(data);
        StringBuffer buf = new StringBuffer(data.length());
        while (m.find()) {
            String ch = String.valueOf((char) Integer.parseInt(m.group(1), 16));
            m.appendReplacement(buf, Matcher.quoteReplacement(ch));
        }
        m.appendTail(buf);
        return buf;
    }
}
