/*
 * Shows which mobile the code went to. On tap it posts the typed code as JSON to the verify
 * endpoint for the stored user id, behind a progress dialog. The reply decides the path: a count
 * other than "0" stores the verified flag and opens PaymentActivity, while a "0" count or a
 * network error shows a failure dialog that closes itself. Both callbacks dismiss the progress
 * dialog and then stop if the fragment is detached, because replies can arrive after the user has
 * left.
 */
package gr.cytaza.agrinio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile verification, kept as a fragment despite its name. The server sent a code by SMS to the
 * stored mobile when the user registered; the code typed here goes to /api/biker/verify/{id}. A
 * right code marks the mobile verified and moves on to the sign-up fee (PaymentActivity).
 */
public class VerificationActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setup the api helper context
        ApiHelper.setupContext(getActivity());

        View rootview = inflater.inflate(R.layout.activity_verification, container, false);

        // Final so the click handler and both callbacks can read the mobile and the user id and
        // write the verified flag.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        TextView verification_text = (TextView) rootview.findViewById(R.id.verification_text);
        verification_text.setText(getResources().getString(R.string.code_verification_sent, prefs.getString("UserMobile", "")));

        final EditText input_code = (EditText) rootview.findViewById(R.id.input_code);

        Button verifyButton = (Button) rootview.findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offline or with an empty code, a tap does nothing.
                if (isNetworkAvailable() && !isEmpty(input_code)) {

                    // Kept in a final local so both the success and the error callback can dismiss
                    // it.
                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

                    JSONObject postData = new JSONObject();
                    try {
                        // Trimmed, so spaces typed or pasted around the code never reach the
                        // server.
                        postData.put("code", input_code.getText().toString().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // With no stored UserID the path ends in /0, as in /api/biker/verify/0.
                    send(getContext(), Request.Method.POST, "/api/biker/verify/" + prefs.getString("UserID", "0"), postData,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    progress.dismiss();
                                    // The dialog is dismissed before this check, so it never stays
                                    // up over a screen the user moved to. Once detached,
                                    // getResources and getActivity can no longer be used.
                                    if (!isAdded()) return;
                                    // A wrong code gets count "0"
                                    if (!response.optString("count", "0").equals("0")) {
                                        // Stored as the string "1", which is how the start-screen
                                        // choice compares it. apply writes in the background.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("UserMobileVerified", "1");
                                        editor.apply();

                                        // navigate to the sign-up fee
                                        ((MainActivity) getActivity()).openScreen(new PaymentActivity());
                                    } else {
                                        // A reply with no count also lands here, since optString
                                        // defaults to "0". A numeric 0 read through optString
                                        // becomes "0" too.
                                        showFailure(getResources().getString(R.string.code_verification_wrong_code));
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();
                            if (!isAdded()) return;
                            // Volley reports timeouts and non-2xx replies here, so all of them
                            // show as a network failure.
                            showFailure(getResources().getString(R.string.code_error_network));
                            error.printStackTrace();
                        }
                    });
                }
            }
        });

        return rootview;
    }

    /** The failure dialog closes itself after 3 seconds and leaves the code to be typed again. */
    private void showFailure(String message) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getResources().getString(R.string.code_verification_failure));
        dialog.setMessage(message);
        dialog.setIcon(R.drawable.user_not_found);
        dialog.show();
        // Handler() binds to the calling thread's looper, which is the main thread here. The
        // dismissal therefore runs on the UI thread 3000 ms later, even if the screen has changed.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }
}
