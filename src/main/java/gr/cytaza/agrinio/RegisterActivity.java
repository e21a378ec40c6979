/*
 * Builds a sign-up screen as a fragment and sends the filled-in form to the server. onCreateView
 * inflates the layout and tints controls with a stored colour. It shows a terms dialog that must
 * be paged to its end, then fills and locks fields from four preference keys, which it deletes. A
 * click on register checks the mobile and password locally, POSTs the form as JSON with Basic
 * credentials, stores the returned user in the default preferences and moves to
 * VerificationActivity. The fields terms_checkbox and registerButton are set in onCreateView and
 * read by itemClicked, so itemClicked needs onCreateView to have run first.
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
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyFragment {


    /**
     * Looked up in onCreateView and read by itemClicked to decide whether the register button is
     * usable.
     */
    CheckBox terms_checkbox;
    /**
     * itemClicked enables, disables and recolours it; its click listener runs validation and the
     * network request.
     */
    Button registerButton;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // setup the api helper context
        ApiHelper.setupContext(getActivity());

        // The parent is passed only for layout parameters, with attachToRoot false, because the
        // fragment manager attaches the returned view itself.
        View rootview = inflater.inflate(R.layout.activity_register, container, false);

        // load the project configuration
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The stored "ProjectLabel" becomes the activity title; with no stored label the title is
        // the empty string.
        getActivity().setTitle(shared_preferences.getString("ProjectLabel", ""));
        // With no stored colour this is the empty string, which is not null, so the block below
        // runs; Color.parseColor then throws and the catch leaves the layout's own colours.
        String project_color = shared_preferences.getString("ProjectColor", "");

        if (project_color != null) {
            try {
                //choose color
                terms_checkbox = (CheckBox)rootview.findViewById(R.id.checkBox);
                // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", e.g. "#1E88E5"; one
                // parsed value tints the checkbox text, the button background and the login link.
                terms_checkbox.setTextColor(Color.parseColor(project_color));

                registerButton = (Button) rootview.findViewById(R.id.btn_signup);
                registerButton.setBackgroundColor(Color.parseColor(project_color));

                TextView loginLabel = (TextView)rootview.findViewById(R.id.link_login);
                loginLabel.setTextColor(Color.parseColor(project_color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // "check" terms checkbox
        terms_checkbox = (CheckBox)rootview.findViewById(R.id.checkBox);
        // Both views are looked up again outside the try, because a parse failure at the checkbox
        // line skips the button lookup and would leave registerButton unset.
        registerButton = (Button) rootview.findViewById(R.id.btn_signup);
        // Each tap on the checkbox calls itemClicked, which enables or disables registration to
        // match the new checked state.
        terms_checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                itemClicked(v);
            }
        });


        // Inflated with no parent because it becomes the content view of the terms dialog built
        // below.
        final View myScrollView = inflater.inflate(R.layout.scroll_text, null, false);

        String term1 = getResources().getString(R.string.terms1);
        String term2 = getResources().getString(R.string.terms2);
        String term3 = getResources().getString(R.string.terms3);
        String term4 = getResources().getString(R.string.terms4);
        String term5 = getResources().getString(R.string.terms5);
        String term6 = getResources().getString(R.string.terms6);
        String term7 = getResources().getString(R.string.terms7);
        String term8 = getResources().getString(R.string.terms8);
        String term9 = getResources().getString(R.string.terms9);
        String term10 = getResources().getString(R.string.terms10);
        String term11 = getResources().getString(R.string.terms11);
        String term12 = getResources().getString(R.string.terms12);
        String term13 = getResources().getString(R.string.terms13);
        String term14 = getResources().getString(R.string.terms14);
        String term15 = getResources().getString(R.string.terms15);
        String term16 = getResources().getString(R.string.terms16);
        String term17 = getResources().getString(R.string.terms17);
        String term18 = getResources().getString(R.string.terms18);
        String term19 = getResources().getString(R.string.terms19);
        String term20 = getResources().getString(R.string.terms20);

        // The twenty string resources are joined in order into one HTML text, which Html.fromHtml
        // renders with its markup.
        String termsStr = term1+term2+term3+term4+term5+term6+term7+term8+term9+term10+term11+term12+term13+term14+term15+term16+term17+term18+term19+term20;

        // set alert dialog content as scrollable terms
        TextView text = (TextView)myScrollView.findViewById(R.id.textViewWithScroll);
        text.setText(Html.fromHtml(termsStr));

        //----------------------
        // terms and conditions
        //----------------------
        final AlertDialog customDialog;
        // The dialog can't be cancelled, so back and outside taps don't close it; the empty
        // positive listener is replaced just below.
        customDialog = new AlertDialog.Builder(getActivity()).setView(myScrollView)
                .setTitle(getResources().getString(R.string.code_terms_capital))
                .setCancelable(false)
                .setIcon(R.drawable.terms)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        // getButton returns the button only after show(), which is why show() ends the builder
        // chain. A listener set on the button itself replaces the dialog's own handling, so OK no
        // longer closes the dialog by itself.
        Button nextButton = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final ScrollView scrollView = (ScrollView) myScrollView.findViewById(R.id.scrollView1);
                final TextView textLabel = (TextView) myScrollView.findViewById(R.id.textViewWithScroll);
                int vTextLabel = textLabel.getHeight();
                int vSView = scrollView.getHeight();
                int offset = scrollView.getScrollY();
                // OK pages one viewport down until the end of the text is in view, and only then
                // closes the dialog. Example: text height 2400, viewport 800. Offsets 0 and 800
                // are below 1600, so OK scrolls to 800, then 1600. At 1600 the test fails and the
                // dialog is dismissed.
                if (offset < (vTextLabel - vSView)) {
                    scrollView.smoothScrollTo(0, offset + vSView);
                }
                else {
                    customDialog.dismiss();
                }
            }
        });

        // The terms link shows the same text again as a plain message with an OK that closes it at
        // once, without paging.
        final TextView termslink = (TextView)rootview.findViewById(R.id.termslink);
        termslink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Terms Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                // Rebuilt from the twenty resources on each tap, in the same order as above.
                String termsStr = "";

                termsStr = getResources().getString(R.string.terms1);
                termsStr += getResources().getString(R.string.terms2);
                termsStr += getResources().getString(R.string.terms3);
                termsStr += getResources().getString(R.string.terms4);
                termsStr += getResources().getString(R.string.terms5);
                termsStr += getResources().getString(R.string.terms6);
                termsStr += getResources().getString(R.string.terms7);
                termsStr += getResources().getString(R.string.terms8);
                termsStr += getResources().getString(R.string.terms9);
                termsStr += getResources().getString(R.string.terms10);
                termsStr += getResources().getString(R.string.terms11);
                termsStr += getResources().getString(R.string.terms12);
                termsStr += getResources().getString(R.string.terms13);
                termsStr += getResources().getString(R.string.terms14);
                termsStr += getResources().getString(R.string.terms15);
                termsStr += getResources().getString(R.string.terms16);
                termsStr += getResources().getString(R.string.terms17);
                termsStr += getResources().getString(R.string.terms18);
                termsStr += getResources().getString(R.string.terms19);
                termsStr += getResources().getString(R.string.terms20);


                dialog.setTitle(getResources().getString(R.string.code_terms_capital));
                dialog.setMessage(Html.fromHtml(termsStr));
                dialog.setIcon(R.drawable.terms);
                // Not cancellable, so only the OK button closes it.
                dialog.setCancelable(false);
                dialog.show();

            }
        });

        final TextView login_link = (TextView)rootview.findViewById(R.id.link_login);
        login_link.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // Replacing with back-stack entry lets the back key return to this sign-up screen.
                fragmentTransaction.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });


        final EditText input_tax_id = (EditText)rootview.findViewById(R.id.input_tax_id);
        final EditText input_first_name = (EditText)rootview.findViewById(R.id.input_first_name);
        final EditText input_last_name = (EditText)rootview.findViewById(R.id.input_last_name);
        final EditText input_email = (EditText)rootview.findViewById(R.id.input_email);
        final EditText input_password = (EditText)rootview.findViewById(R.id.input_password);
        final EditText input_reEnterPassword = (EditText)rootview.findViewById(R.id.input_reEnterPassword);
        final IntlPhoneInput input_mobile = (IntlPhoneInput) rootview.findViewById(R.id.input_mobile);
        final EditText input_address = (EditText)rootview.findViewById(R.id.input_address);
        final EditText input_birth_year = (EditText)rootview.findViewById(R.id.input_birth_year);



        // Each of four stored values, when non-empty, fills its field and makes it read-only. An
        // empty or missing value leaves the field blank and editable.
        String TaxisAFM = shared_preferences.getString("TaxisAFM", "");
        if (!TaxisAFM.equals("")) {
            input_tax_id.setText(shared_preferences.getString("TaxisAFM", ""));
            disableEditText(input_tax_id);
        }

        String TaxisFirstname = shared_preferences.getString("TaxisFirstname", "");
        if (!TaxisFirstname.equals("")) {
            input_first_name.setText(shared_preferences.getString("TaxisFirstname", ""));
            disableEditText(input_first_name);
        }

        String TaxisLastname = shared_preferences.getString("TaxisLastname", "");
        if (!TaxisLastname.equals("")) {
            input_last_name.setText(shared_preferences.getString("TaxisLastname", ""));
            disableEditText(input_last_name);
        }

        String TaxisBirthyear = shared_preferences.getString("TaxisBirthyear", "");
        if (!TaxisBirthyear.equals("")) {
            input_birth_year.setText(shared_preferences.getString("TaxisBirthyear", ""));
            disableEditText(input_birth_year);
        }

        // The keys are removed right after being read. A later creation of this view, or a
        // recreation, finds them gone and leaves the fields editable and empty. commit writes
        // synchronously before the view is returned.
        SharedPreferences.Editor editor = shared_preferences.edit();
        editor.remove("TaxisAFM");
        editor.remove("TaxisFirstname");
        editor.remove("TaxisLastname");
        editor.remove("TaxisBirthyear");
        editor.commit();

        //----------------
        // do registration
        //----------------
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // With no connection the click does nothing and shows no message.
                if (isNetworkAvailable())
                {

                    // validate phone number: greek numbers must be mobiles (+3069...)
                    boolean invalidMobile = false;

                    // The extra rule applies only to +30 numbers. For example, "+306912345678"
                    // passes while "+302101234567" is marked invalid. Numbers with other country
                    // codes only need isValid().
                    if (input_mobile.isValid())
                        if (input_mobile.getNumber().startsWith("+30") && !input_mobile.getNumber().startsWith("+3069"))
                            invalidMobile = true;

                    // The typed password must pass isValidPassword and match its second entry.
                    final String password = input_password.getText().toString();
                    boolean invalidPassword = !isValidPassword(password) || !password.equals(input_reEnterPassword.getText().toString());

                    if (!input_mobile.isValid() || invalidMobile || invalidPassword)
                    {
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                        // The password message wins when both checks fail, so a bad mobile is
                        // reported only once the password is accepted.
                        dialog.setMessage(getResources().getString(invalidPassword ? R.string.code_use_valid_password : R.string.code_use_valid_mobile));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();
                        // The Handler is created on the UI thread, so the dismiss runs there 3000
                        // ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                dialog.dismiss();
                            }
                        }, 3000);
                    } else {

                        final String mobile = input_mobile.getNumber();

                        // set the progress dialog
                        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

                        // The endpoint is the base URL kept in SecurePreferences under "api_url"
                        // with the fixed path appended.
                        String postUrl = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/biker/add";
                        JSONObject postData = new JSONObject();

                        // JSONObject.put only throws for a null name or a non-finite number, which
                        // string values here never are, so the body normally holds all eight
                        // fields.
                        try {
                            postData.put("tax_id", input_tax_id.getText().toString());
                            postData.put("first_name", input_first_name.getText().toString());
                            postData.put("last_name", input_last_name.getText().toString());
                            postData.put("email", input_email.getText().toString());
                            postData.put("password", password);
                            postData.put("address", input_address.getText().toString());
                            postData.put("birth_year", input_birth_year.getText().toString());
                            postData.put("mobile", mobile);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // make the request
                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, postUrl, postData,
                                new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {

                                        // The progress dialog is dismissed first on both the
                                        // success and the error path. Otherwise it would stay over
                                        // the screen. A reply after the screen has gone is dropped.
                                        progress.dismiss();
                                        if (!isAdded()) return;

                                        // on failure we get count = 0
                                        // on success return the user object
                                        try {
                                            // Success is any "count" other than "0". getString
                                            // turns a numeric 0 into "0", so {"count":0} fails and
                                            // {"count":1,"biker":[{...}]} succeeds. A reply
                                            // without "count" throws and reaches the catch below.
                                            if (!response.getString("count").equals("0")) {

                                                // store the user details
                                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                // Every value comes from the first element of
                                                // "biker". Any missing key throws JSONException
                                                // before apply(), so none of these edits is saved
                                                // and the failure dialog is shown.
                                                editor.putString("UserID", response.getJSONArray("biker").getJSONObject(0).getString("id"));
                                                editor.putString("UserTaxID", response.getJSONArray("biker").getJSONObject(0).getString("tax_id"));
                                                editor.putString("UserFirstname", response.getJSONArray("biker").getJSONObject(0).getString("first_name"));
                                                editor.putString("UserLastname", response.getJSONArray("biker").getJSONObject(0).getString("last_name"));
                                                editor.putString("UserEmail", response.getJSONArray("biker").getJSONObject(0).getString("email"));
                                                editor.putString("UserMobile", response.getJSONArray("biker").getJSONObject(0).getString("mobile"));
                                                editor.putString("UserAddress", response.getJSONArray("biker").getJSONObject(0).getString("address"));
                                                editor.putString("UserBirthYear", response.getJSONArray("biker").getJSONObject(0).getString("birth_year"));
                                                editor.putString("UserMobileVerified", response.getJSONArray("biker").getJSONObject(0).getString("mobile_verified"));
                                                editor.putString("UserPaymentVerified", response.getJSONArray("biker").getJSONObject(0).getString("payment_verified"));
                                                editor.putString("UserAvatar", response.getJSONArray("biker").getJSONObject(0).getString("avatar"));
                                                // Unlike the other values, balance is stored as a
                                                // float parsed from its string form, e.g. "12.50"
                                                // becomes 12.5f.
                                                editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("biker").getJSONObject(0).getString("balance")));
                                                // apply() updates the in-memory preferences at once
                                                // and writes to disk in the background, so the next
                                                // screen can read these keys straight away.
                                                editor.apply();

                                                // navigate to verification activity
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                fragmentTransaction.replace(R.id.content_fragment, new VerificationActivity()).addToBackStack(null);
                                                fragmentTransaction.commit();

                                            } else {

                                                // A "0" count gets the same failure dialog as an
                                                // unreadable reply, closed after 2000 ms.
                                                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                                dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                                dialog.setMessage(getResources().getString(R.string.code_info_required));
                                                dialog.setIcon(R.drawable.user_not_found);
                                                dialog.show();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 2000);
                                            }
                                        } catch (JSONException e) {

                                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                            dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                            dialog.setMessage(getResources().getString(R.string.code_info_required));
                                            dialog.setIcon(R.drawable.user_not_found);
                                            dialog.show();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override public void run() {
                                                    dialog.dismiss();
                                                }
                                            }, 2000);

                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // The error path follows the same order as the success path, but
                                // its dialog names a network error and stays for 3000 ms.
                                progress.dismiss();
                                if (!isAdded()) return;

                                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                dialog.setMessage(getResources().getString(R.string.code_error_network));
                                dialog.setIcon(R.drawable.user_not_found);
                                dialog.show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override public void run() {
                                        dialog.dismiss();
                                    }
                                }, 3000);

                                error.printStackTrace();
                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // Headers are built each time Volley asks for them, so the
                                // credentials are read from ApiHelper per request.
                                Map<String, String> params = new HashMap<String, String>();

                                //creating credentials
                                String username = ApiHelper.getAPI_username();
                                String password = ApiHelper.getAPI_password();
                                String credentials = username+":"+password;
                                // NO_WRAP keeps the Base64 text on one line, since a header value
                                // can't hold a newline. Example: "user:pass" becomes "Basic
                                // dXNlcjpwYXNz".
                                String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                                params.put("Content-Type", "application/json");
                                params.put("Authorization", base64EncodedCredentials);
                                return params;
                            }
                        };

                        // A 20000 ms timeout with 0 retries sends the POST once. A timeout goes to
                        // the error listener and is not resent.
                        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Sent through the app's one request queue.
                        RequestQueue queue = requestQueue(getContext());
                        queue.add(request);
                    }
                }
            }
        });

        return rootview;
    }

    /**
     * Builds a string of 0 to 9 characters, since nextInt(10) can be 0. Each character code is
     * nextInt(96) + 32, a value from 32 to 127.
     */
    public static String random_string() {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        int length = random.nextInt(10);
        for (int i = 0; i < length; i++) {
            int randomChar = random.nextInt(96) + 32;
            sb.append((char)randomChar);
        }
        return sb.toString();
    }

    /**
     * Make editext read only
     */
    private void disableEditText(EditText edittext) {
        // Clearing focus, enabling and key listener together stops both typing and the keyboard;
        // the transparent background drops the field's underline so it reads as plain text.
        edittext.setFocusable(false);
        edittext.setEnabled(false);
        edittext.setCursorVisible(false);
        edittext.setKeyListener(null);
        edittext.setBackgroundColor(Color.TRANSPARENT);
    }

    private boolean isEditTextEmpty(EditText etText) {
        // Trimming means a field holding only spaces counts as empty.
        if (etText.getText().toString().trim().length() > 0)
            return false;

        return true;
    }

    public boolean isValidPassword(final String password) {

        Pattern pattern;
        Matcher matcher;

        // Needs at least one digit, one lowercase and one uppercase ASCII letter, no whitespace
        // and at least 4 characters. "Ab1c" passes, "abc1" fails for lack of an uppercase letter,
        // and "Ab 1c" fails for its space.
        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";
        // The pattern is compiled again on each call.
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }


    /**
     * Called from the checkbox listener. Unchecked greys out and disables the button; checked
     * re-enables it with the app's main colour resource rather than the project colour set in
     * onCreateView.
     */
    public void itemClicked(View v){

        if(!terms_checkbox.isChecked()) {
            registerButton.setEnabled(false);
            registerButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
        }
        else {
            registerButton.setEnabled(true);
            registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.appMainColor));
        }

    }


    /**
     * These lifecycle overrides only call through to the superclass.
     */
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

    /**
     * Checks the network status
     */
    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when there is an active network and it reports connected; with no
        // active network getActiveNetworkInfo gives null and the result is false.
        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
