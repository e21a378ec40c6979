/*
 * Lets the rider write a problem report about a bike and POSTs it to the report API. onCreateView
 * colours the send button from ProjectColor, loads a zoomable bike picture, wires an info icon
 * that opens a parts dialog, and wires the send button. A tap sends only when the device is online
 * and isEmpty does not report the message field empty; otherwise nothing happens. A reply count of
 * "1" shows a thank-you dialog and returns to UserActivity after 4 s. Any other count, a reply
 * without count, or a network or HTTP error shows a failure dialog that closes itself after 3 s.
 */
package gr.cytaza.agrinio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_report, container, false);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // An empty or malformed colour makes parseColor throw. The catch leaves the send button
        // with its layout colour.
        String ProjectColor = prefs.getString("ProjectColor", "");
        if (ProjectColor != null) {
            try {
                ((Button) rootView.findViewById(R.id.btn_send_report)).setBackgroundColor(Color.parseColor(ProjectColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SubsamplingScaleImageView bikeImage = (SubsamplingScaleImageView) rootView.findViewById(R.id.bikeImage);
        // The subsampling view lets the user zoom into the bike picture, so the parts can be
        // located before describing the problem.
        bikeImage.setImage(ImageSource.resource(R.drawable.realbike));

        // Declared final so the send listener can read the text at tap time rather than when the
        // view is built.
        final EditText report_message = (EditText) rootView.findViewById(R.id.input_problem);

        ImageView bike_info = (ImageView) rootView.findViewById(R.id.bike_info);
        bike_info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked OK
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setTitle(getResources().getString(R.string.bike_parts));
                // The bike_info string is parsed as HTML, so any markup in it shows as formatting
                // in the dialog.
                dialog.setMessage(Html.fromHtml(getResources().getString(R.string.bike_info)));
                dialog.setIcon(R.drawable.bikeparts);
                // Not cancelable, so Back is ignored and only OK closes the dialog.
                dialog.setCancelable(false);
                dialog.show();

            }
        });


        Button btn_send_report = (Button) rootView.findViewById(R.id.btn_send_report);
        btn_send_report.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both checks run on every tap. An offline tap or an empty message is ignored
                // without any message to the user, and the typed text stays in the field.
                if (isNetworkAvailable()) {
                    if (!isEmpty(report_message)) {
                        // Read at tap time, so a user id stored after the view was built is
                        // the one sent.
                        String UserID = prefs.getString("UserID", "0");

                        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
                        final String API_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                        String urlJsonObj = API_url + "/api/report";

                        JSONObject jsonBody = new JSONObject();
                        try {
                            jsonBody.put("biker_id", UserID);
                            jsonBody.put("email", ApiHelper.getAPI_email());
                            // Newlines become <br /> before sending, so "wheel\nbrake" is sent as
                            // "wheel<br />brake". A carriage return before a newline is left in
                            // the text.
                            jsonBody.put("message", report_message.getText().toString().replaceAll("\\n", "<br />"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlJsonObj, jsonBody, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                progressDialog.dismiss();
                                // The reply can arrive after the user has left. The progress
                                // dialog is closed first, and everything after needs an attached
                                // fragment for getActivity and getResources.
                                if (!isAdded()) return;
                                // Get the response and continue
                                try {
                                    // Only an exact count of "1" means success. "0", "2" or any
                                    // other value takes the else branch, and a missing count
                                    // throws into the catch below. Both show the same failure
                                    // dialog.
                                    if (response.getString("count").equals("1")) {

                                        // On success the dialog stays for 4 s; then the runnable
                                        // dismisses it and opens UserActivity, unless the user
                                        // has left this screen by then.
                                        final AlertDialog dialog = new AlertDialog.Builder(ReportActivity.this.getActivity()).create();
                                        dialog.setTitle(ReportActivity.this.getResources().getString(R.string.code_send_report_success));
                                        dialog.setMessage(ReportActivity.this.getResources().getString(R.string.code_report_thankyou));
                                        dialog.setIcon(R.drawable.reportproblem);
                                        dialog.show();
                                        // Hide after some seconds
                                        final Handler handler = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                if (!isAdded()) return;
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                Fragment fragment = new UserActivity();
                                                fragmentTransaction.replace(R.id.content_fragment, fragment).addToBackStack(null);
                                                // also while the app is in the background
                                                fragmentTransaction.commitAllowingStateLoss();
                                            }
                                        };

                                        handler.postDelayed(runnable, 4000);

                                    } else {

                                        // The failure dialog lasts 3 s and does not navigate. The
                                        // fragment stays as it was, so the typed message is still
                                        // in the field for another try.
                                        final AlertDialog dialog = new AlertDialog.Builder(ReportActivity.this.getActivity()).create();
                                        dialog.setTitle(ReportActivity.this.getResources().getString(R.string.code_send_report_failure));
                                        dialog.setMessage(ReportActivity.this.getResources().getString(R.string.code_error_network));
                                        dialog.setIcon(R.drawable.reportproblem);
                                        dialog.show();
                                        // Hide after some seconds
                                        final Handler handler = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        };

                                        handler.postDelayed(runnable, 3000);

                                    }
                                } catch (JSONException e) {
                                    // A reply without a count key lands here and is handled
                                    // exactly like a failed send.
                                    final AlertDialog dialog = new AlertDialog.Builder(ReportActivity.this.getActivity()).create();
                                    dialog.setTitle(ReportActivity.this.getResources().getString(R.string.code_send_report_failure));
                                    dialog.setMessage(ReportActivity.this.getResources().getString(R.string.code_error_network));
                                    dialog.setIcon(R.drawable.reportproblem);
                                    dialog.show();
                                    // Hide after some seconds
                                    final Handler handler = new Handler();
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    };

                                    handler.postDelayed(runnable, 3000);

                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressDialog.dismiss();
                                // Same detached check as the success path. Without it, building
                                // the failure dialog on a detached fragment would have no activity
                                // or resources.
                                if (!isAdded()) return;

                                final AlertDialog dialog = new AlertDialog.Builder(ReportActivity.this.getActivity()).create();
                                dialog.setTitle(ReportActivity.this.getResources().getString(R.string.code_send_report_failure));
                                dialog.setMessage(ReportActivity.this.getResources().getString(R.string.code_error_network));
                                dialog.setIcon(R.drawable.reportproblem);
                                dialog.show();
                                // Hide after some seconds
                                final Handler handler = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                };

                                handler.postDelayed(runnable, 3000);

                                error.printStackTrace();
                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> headers = new HashMap<String, String>();
                                // Same Basic scheme as the rental request: user:password,
                                // Base64-encoded with NO_WRAP so the header value has no line
                                // break.
                                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                                headers.put("Content-Type", "application/json");
                                headers.put("Authorization", auth);
                                return headers;
                            }
                        };

                        // One attempt with a 20 s timeout. With zero retries, Volley never resends
                        // a slow POST, so the retry policy cannot submit a report twice.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        // Each tap goes through the app's one request queue. The progress dialog
                        // can't be cancelled, which keeps further taps out until a reply or error
                        // arrives.
                        requestQueue(getContext()).add(jsonObjectRequest);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Check if device is connected to internet
    @Override
    public boolean isNetworkAvailable() {
        // Counts as offline when there is no active network or the active one is not yet
        // connected. Because it runs on each send tap, sending works again as soon as the device
        // reconnects.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
