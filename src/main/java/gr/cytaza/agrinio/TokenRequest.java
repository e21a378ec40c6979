/*
 * Builds a Volley string request for a gateway access token. The form body holds only the grant
 * type. Each call to getHeaders builds the Authorization header again from the current values in
 * ApiHelper's gateway map. The caller picks the method and URL and gets the raw response string
 * through its listener.
 */
package gr.cytaza.agrinio;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the payment gateway for an access token: posts grant_type=client_credentials as a form,
 * with the app's gateway credentials (viva_client_id:viva_client_secret) as HTTP Basic.
 */
public class TokenRequest extends StringRequest {

    public TokenRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "client_credentials");
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        String credentials = ApiHelper.getAPI_viva().get("viva_client_id") + ":" + ApiHelper.getAPI_viva().get("viva_client_secret");
        // NO_WRAP keeps the Base64 text on one line, because the default flags add line breaks
        // that cannot appear in a header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        return headers;
    }
}
