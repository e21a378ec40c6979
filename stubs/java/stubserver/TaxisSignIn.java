// Stands in for the TAXISnet sign-in service (the Greek tax service's identity provider), which can't be reached
// here: TaxisActivity opens /auth/taxis in a WebView; the user "signs in" with a plain form, and the callback page's
// body text is the JSON that TaxisActivity reads: the biker with that tax id, or the user's details to register with.
package stubserver;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TaxisSignIn {
    private TaxisSignIn() {
    }

    // GET /auth/taxis
    static String form() {
        return "<html><head><title>TAXISnet sign-in</title></head><body><h3>TAXISnet sign-in</h3>"
                + "<form method=\"post\" action=\"/auth/taxis/callback\">"
                + "<p>Tax id <input type=\"text\" name=\"taxid\" id=\"taxid\"/></p>"
                + "<p>First name <input type=\"text\" name=\"firstname\" id=\"firstname\"/></p>"
                + "<p>Last name <input type=\"text\" name=\"lastname\" id=\"lastname\"/></p>"
                + "<p>Birth year <input type=\"text\" name=\"birthyear\" id=\"birthyear\"/></p>"
                + "<p><input type=\"submit\" id=\"submit\" value=\"Sign in\"/></p></form></body></html>";
    }

    // /auth/taxis/callback with the form's fields
    static String callback(Map<String, String> form, Store store) throws JSONException {
        String taxId = value(form, "taxid");
        JSONObject biker = store.bikerByTaxId(taxId);
        JSONObject out;
        if (biker != null) {
            out = new JSONObject().put("count", "1").put("biker", biker);
        } else {
            out = new JSONObject().put("count", "-1").put("userInfo", new JSONObject().put("taxid", taxId)
                    .put("firstname", value(form, "firstname")).put("lastname", value(form, "lastname"))
                    .put("birthyear", value(form, "birthyear")));
        }
        return "<html><head></head><body>" + PaymentGateway.html(out.toString()) + "</body></html>";
    }

    private static String value(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v.trim();
    }
}
