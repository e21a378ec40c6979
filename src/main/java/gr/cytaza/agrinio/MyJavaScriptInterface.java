package gr.cytaza.agrinio;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Registered by TaxisActivity as "HtmlViewer". The page's script hands its HTML to showHTML, whose
 * return value becomes the script's result, so the evaluateJavascript callback receives the HTML.
 */
public class MyJavaScriptInterface {

    public MyJavaScriptInterface(Context context) {
    }

    @JavascriptInterface
    public String showHTML(String html) {
        return html;
    }
}
