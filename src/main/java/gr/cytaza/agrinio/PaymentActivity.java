/*
 * Takes a card payment for a stored amount and then records it with the app's backend. The screen
 * shows the amount, and its button opens CardEditActivity. The card result then runs getToken,
 * then chargeTokens, then an optional redirect page in PaymentVivaWVActivity, then transactions,
 * updatePaymentsDB and updateUserDB. Each step starts from the previous step's success callback,
 * and they share state through instance fields: the card data, amount, accessToken, chargeToken
 * and transactionId, so each must be set before the next request is built. Every failure ends in a
 * dialog that either reopens this screen or moves to another fragment.
 */
package gr.cytaza.agrinio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.cooltechworks.creditcarddesign.CardEditActivity;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a fragment inside R.id.content_fragment; every move to another screen replaces that
 * container and adds the change to the back stack.
 */
public class PaymentActivity extends MyFragment {
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Set from the transactions response and sent as both order_id and transaction_id by
     * updatePaymentsDB, which takes no parameters.
     */
    String transactionId;
    /**
     * Bearer token from getToken, kept so the transactions call that follows a redirect result
     * (request code 1234) can reuse it.
     */
    String accessToken;
    /**
     * Set from the chargeTokens response and then passed to transactions, either at once or after
     * the redirect activity returns.
     */
    String chargeToken;
    /**
     * Amount in cents as a string, for example "1500" for 15.00. It starts from
     * ApiHelper.getAPI_initial_fee(), onCreateView replaces it with a non-empty PaymentAmount
     * preference, and it is sent unchanged in the charge-token, transaction and both backend
     * requests.
     */
    String amount = ApiHelper.getAPI_initial_fee();

    /**
     * Card details copied from CardEditActivity's result in onActivityResult and read only by
     * chargeTokens; the year is four digits and the month two, for example "2027" and "08".
     */
    String card_number;
    String card_exp_month;
    String card_exp_year;
    String card_cvv;
    String card_holder_name;

    /**
     * Builds the payment screen. It warns when offline, tints the pay button, wires the button to
     * card entry and shows the amount in euros.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Gives ApiHelper the hosting activity; the requests below read their URLs and credentials
        // through ApiHelper getters.
        ApiHelper.setupContext(this.getActivity());

        // The offline dialog does not end the method, so the layout is still inflated and returned
        // with the dialog shown on top.
        if(!isNetworkAvailable()){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //CLOSE
                            dialog.dismiss();
                            // An empty or missing UserPaymentVerified counts as not "0", so only
                            // an explicit "0" reloads this payment screen; any other value goes to
                            // SelectPriceActivity.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String UserPaymentVerified = prefs.getString("UserPaymentVerified", "");
                            if(!UserPaymentVerified.equals("0")){
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                fragmentTransaction.replace(R.id.content_fragment, new SelectPriceActivity()).addToBackStack(null);
                                fragmentTransaction.commit();
                            }else{
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                fragmentTransaction.replace(R.id.content_fragment, new PaymentActivity()).addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
            alertDialog.setMessage(getResources().getString(R.string.code_need_internet_to_pay));
            alertDialog.setIcon(R.drawable.nowifi);
            alertDialog.show();
        }

        // Drops views that are still animating out of the container, so a leaving fragment's exit
        // animation does not draw over the new layout.
        container.clearDisappearingChildren();

        View rootView = inflater.inflate(R.layout.activity_payment, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String ProjectColor = prefs.getString("ProjectColor", "");

        // getString with default "" returns a String, so this check passes even when no colour is
        // stored. parseColor("") then throws IllegalArgumentException, the catch absorbs it, and
        // the button keeps its layout background.
        if(ProjectColor!=null){
            try{
                Button btn = (Button) rootView.findViewById(R.id.btn_agreepayment);
                btn.setBackgroundColor(Color.parseColor(ProjectColor));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        ((Button) rootView.findViewById(R.id.btn_agreepayment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Card entry starts only when the payment_gateway string resource is "viva"; with
                // any other value the button does nothing. Request code 2 sends the result to the
                // card branch of onActivityResult.
                if(getResources().getString(R.string.payment_gateway).equals("viva")){
                    Intent cardInfo = new Intent(getContext(), CardEditActivity.class);
                    startActivityForResult(cardInfo, 2);
                }
            }
        });

        // A stored PaymentAmount overrides the initial fee and switches the label text; an empty
        // value keeps the default fee and its label.
        String my_amount = prefs.getString("PaymentAmount", "");
        String amount_txt = "";
        if(!my_amount.equals("")){
            amount_txt = getResources().getString(R.string.code_update_account_with_amount);
            amount = my_amount;
        }else{
            amount_txt = getResources().getString(R.string.code_signup_amount);
        }
        TextView amountText = (TextView)rootView.findViewById(R.id.amountText);
        amountText.setText(amount_txt);

        // amount is kept in cents
        TextView myText = (TextView)rootView.findViewById(R.id.amount);
        // Divides cents by 100 and formats two decimals in the default locale: "1500" becomes 15.0
        // and is shown as "15.00", or as "15,00" where the locale uses a decimal comma.
        String my_amount_string = String.format("%.2f", Float.parseFloat(amount) / 100);
        myText.setText(getResources().getString(R.string.code_amount)+my_amount_string+"€");

        return rootView;
    }

    /**
     * Handles two results: 1234 from PaymentVivaWVActivity, started by chargeTokens, and 2 from
     * CardEditActivity, started by the pay button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful redirect, the flow continues with the access token saved by getToken
        // and the charge token saved by chargeTokens. Any other result code shows the gateway
        // error dialog.
        if (requestCode == 1234) {
            if (resultCode == getActivity().RESULT_OK) {
                transactions(accessToken, chargeToken);
            }else{
                VivaAlert();
            }
        }
        if(requestCode == 2){
            if (resultCode == getActivity().RESULT_OK) {
                String card_holder_name = data.getStringExtra("card_holder_name");
                String card_number = data.getStringExtra("card_number");
                String card_expiry = data.getStringExtra("card_expiry");
                String card_cvv = data.getStringExtra("card_cvv");
                // All four extras must be present and long enough: expiry over 4 characters, a
                // non-empty name, a number over 14 characters and a CVV over 2. A cancelled entry,
                // or any missing or short field, shows cardAlert.
                if(card_expiry!=null && card_holder_name!=null && card_number!=null && card_cvv!=null){
                    if(card_expiry.length() > 4 && card_holder_name.length() > 0 && card_number.length() > 14 && card_cvv.length() > 2){
                        // expiry comes as MM/YY
                        String expiry_year = "20"+card_expiry.substring(3, 5);
                        String expiry_month = card_expiry.substring(0, 2);
                        this.card_number = card_number;
                        this.card_exp_year = expiry_year;
                        this.card_exp_month = expiry_month;
                        this.card_cvv = card_cvv;
                        this.card_holder_name = card_holder_name;
                        // The fields are stored before getToken runs because chargeTokens reads
                        // them from the instance, not from parameters.
                        getToken();
                    }else{
                        cardAlert();
                    }
                }else{
                    cardAlert();
                }
            }else{
                cardAlert();
            }

        }
    }

    /**
     * Non-cancelable failure dialog. OK reloads a fresh PaymentActivity so the card can be entered
     * again, and Back goes to MapActivity. Both buttons use commit, which throws if the activity
     * has already saved its state, unlike the commitAllowingStateLoss used by the delayed
     * handlers.
     */
    public void cardAlert(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.code_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //CLOSE
                        dialog.dismiss();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                        fragmentTransaction.replace(R.id.content_fragment, new PaymentActivity()).addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.code_back),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //CLOSE
                        dialog.dismiss();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                        fragmentTransaction.replace(R.id.content_fragment, new MapActivity()).addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(getResources().getString(R.string.code_payment_failure));
        alertDialog.setMessage(getResources().getString(R.string.code_insert_required_card_data));
        alertDialog.setIcon(R.drawable.user_not_found);
        // The back key and outside touches cannot close it, so one of the two buttons always
        // decides the next screen.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Posts to viva_accounts_url + "/connect/token" through TokenRequest, whose body and headers
     * are set in that class. With no active connection it returns without a request or a message.
     */
    public void getToken() {
        if(isNetworkAvailable()){
            // Blocking progress dialog. Both callbacks dismiss it first, so it closes even when
            // the fragment has gone.
            final ProgressDialog loading = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            String url = ApiHelper.getAPI_viva().get("viva_accounts_url")+"/connect/token";

            StringRequest postRequest = new TokenRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // response
                    loading.dismiss();
                    // Responses can arrive after the fragment was removed; returning here avoids
                    // calling getResources and building dialogs on a detached fragment.
                    if (!isAdded()) return;
                    try {
                        JSONObject result = new JSONObject(response);
                        // A body without access_token is treated as a card-data failure
                        // (cardAlert), while a body that is not valid JSON counts as a gateway
                        // error (VivaAlert).
                        if (result.has("access_token")) {
                            accessToken = result.optString("access_token");
                            // The token is kept in the field for the redirect path and also passed
                            // straight to chargeTokens.
                            chargeTokens(result.optString("access_token"));
                        }else{
                            cardAlert();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        VivaAlert();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loading.dismiss();
                    if (!isAdded()) return;
                    Log.e("MyFragment", "Error during request");
                    error.printStackTrace();
                    VivaAlert();
                }
            });
            // 20000 ms timeout and zero retries, so each request is sent once and a timeout
            // reaches the error listener.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
            // requestQueue is inherited from MyFragment and is called the same way by every
            // request in this class.
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(postRequest);
        }
    }

    /**
     * Trades the stored card data for a charge token at viva_api_url +
     * "/nativecheckout/v2/chargetokens", authorised with the bearer token. If the response names a
     * redirect form, the user completes it in PaymentVivaWVActivity and onActivityResult resumes
     * the flow; otherwise transactions runs at once.
     */
    public void chargeTokens(final String access_token) {
        String url = ApiHelper.getAPI_viva().get("viva_api_url")+"/nativecheckout/v2/chargetokens";

        JSONObject jo = new JSONObject();
        try {
            // JSONObject.put with a null value removes the name, so a card field that was never
            // set leaves its key out of the body.
            jo.put("amount", this.amount);
            jo.put("cvc", this.card_cvv);
            jo.put("number", this.card_number);
            jo.put("holderName", this.card_holder_name);
            jo.put("expirationYear", this.card_exp_year);
            jo.put("expirationMonth", this.card_exp_month);
            // The same constant is defined in PaymentVivaWVActivity, so this request and the
            // redirect page use one address.
            jo.put("sessionRedirectUrl", PaymentVivaWVActivity.SESSION_REDIRECT_URL);
        } catch (Exception e) {
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jo,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response for a fragment that has left is dropped, so nothing is saved
                        // and no screen opens.
                        if (!isAdded()) return;

                        // Without a chargeToken the flow stops here with cardAlert. The token is
                        // saved before the branch below so the 1234 result path can use it.
                        if (response.has("chargeToken")){
                            chargeToken = response.optString("chargeToken");
                        }else{
                            cardAlert();
                            return;
                        }

                        // A redirect is needed only when redirectToACSForm is present, not empty
                        // and not the text "null", which is what optString returns for a JSON
                        // null.
                        if(response.has("redirectToACSForm") && (response.optString("redirectToACSForm") != null && !response.optString("redirectToACSForm").equals("") && !response.optString("redirectToACSForm").equals("null"))){
                            Bundle bundle = new Bundle();
                            bundle.putString("redirectToACSForm", response.optString("redirectToACSForm") );
                            Intent intent = new Intent(getActivity(), PaymentVivaWVActivity.class);
                            intent.putExtras(bundle);
                            // Request code 1234 brings the outcome back to onActivityResult, which
                            // calls transactions on RESULT_OK.
                            startActivityForResult(intent, 1234);
                        }else{
                            transactions(access_token, chargeToken);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        VivaAlert();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                // The token comes from the parameter captured by this anonymous class, so the
                // header uses exactly the token this call was given.
                headers.put("Authorization", "Bearer " + access_token);

                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
        // Add the request to the RequestQueue.
        RequestQueue queue = requestQueue(getContext());
        queue.add(jsonObjectRequest);
    }

    /**
     * Creates the payment at viva_api_url + "/nativecheckout/v2/transactions". It uses the charge
     * token, the same amount, customer details from the default SharedPreferences and the device
     * locale. A response with transactionId moves on to updatePaymentsDB; anything else, a network
     * error included, shows cardAlert.
     */
    public void transactions(final String access_token, String chargeToken) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // First and last name joined with a char space; if neither is stored, the name is a single
        // space.
        String name = prefs.getString("UserFirstname", "")+' '+prefs.getString("UserLastname", "");
        String email = prefs.getString("UserEmail", "");
        String phone = prefs.getString("UserMobile", "");
        // Locale parts, for example "el" and "GR"; the country is empty for a locale that has
        // none.
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        JSONObject customer = new JSONObject();
        try {
            customer.put("email", email);
            customer.put("phone", phone);
            customer.put("fullname", name);
            customer.put("requestLang", lang);
            customer.put("countryCode", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiHelper.getAPI_viva().get("viva_api_url")+"/nativecheckout/v2/transactions";

        JSONObject jo = new JSONObject();
        try {
            // This is the same amount string sent by chargeTokens, so the charged amount and the
            // recorded amount match.
            jo.put("amount", this.amount);
            jo.put("preauth", false);
            jo.put("sourceCode", ApiHelper.getAPI_viva().get("viva_source"));
            jo.put("chargeToken", chargeToken);
            jo.put("installments", 0);
            // A new reference is built on every call, so each transaction request carries a
            // different merchantTrns.
            jo.put("merchantTrns", randomReference());
            jo.put("customerTrns", getResources().getString(R.string.app_name)+" - "+getResources().getString(R.string.payment));
            jo.put("currencyCode", 978);
            jo.put("customer", customer);
        } catch (Exception e) {
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jo,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // transactionId goes into the field because updatePaymentsDB takes no
                        // parameters and reads it from there.
                        if (response.has("transactionId")){
                            transactionId = response.optString("transactionId");
                            updatePaymentsDB();
                        }else{
                            cardAlert();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cardAlert();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Authorization", "Bearer " + access_token);

                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
        // Add the request to the RequestQueue.
        RequestQueue queue = requestQueue(getContext());
        queue.add(jsonObjectRequest);
    }

    /**
     * Gateway error dialog that closes itself after 3000 ms and then routes like the offline
     * dialog: an explicit UserPaymentVerified of "0" reloads this screen, and any other value,
     * empty included, goes to SelectPriceActivity.
     */
    public void VivaAlert(){
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getResources().getString(R.string.code_payment_failure));
        alertDialog.setMessage(getResources().getString(R.string.code_viva_connection_error));
        alertDialog.setIcon(R.drawable.user_not_found);
        alertDialog.show();

        // The Handler is bound to the calling thread's looper; callers reach this from
        // onActivityResult or from Volley callbacks, which Volley delivers on the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                alertDialog.dismiss();
                // The dialog is dismissed first; if the fragment left in the meantime, no screen
                // change is attempted.
                if (!isAdded()) return;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String UserPaymentVerified = prefs.getString("UserPaymentVerified", "");
                if(!UserPaymentVerified.equals("0")){
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new SelectPriceActivity()).addToBackStack(null);
                    // commitAllowingStateLoss is used because the delayed run can come after the
                    // activity saved its state, where commit would throw.
                    fragmentTransaction.commitAllowingStateLoss();
                }else{
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new PaymentActivity()).addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        };

        handler.postDelayed(runnable, 3000);
    }

    /**
     * Records the gateway transaction at api_url + "/api/payment/add", with api_url read from
     * SecurePreferences. If the first payment row has an id other than "0", the flow moves on to
     * updateUserDB; an id of "0" only closes the progress dialog. A malformed body or a request
     * error shows a failure dialog that routes onward after 4000 ms.
     */
    public void updatePaymentsDB() {

        if(isNetworkAvailable()){
            final ProgressDialog loading = ProgressDialog.show(getContext(), getResources().getString(R.string.code_updating_payment), getResources().getString(R.string.code_please_wait));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // UserID defaults to empty and is sent as biker_id exactly as stored.
            String biker_id = prefs.getString("UserID", "");
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = api_url + "/api/payment/add";

            JSONObject jo = new JSONObject();
            try {
                jo.put("biker_id", biker_id);
                jo.put("amount", amount);
                jo.put("response", "");
                // transactionId fills both order_id and transaction_id. completed and success are
                // fixed to "1" because this runs only after the gateway returned a transactionId.
                jo.put("order_id", transactionId);
                jo.put("transaction_id", transactionId);
                jo.put("completed", "1");
                jo.put("success", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Dismiss the progress dialog
                            loading.dismiss();
                            //update user db
                            try {
                                // getJSONArray, getJSONObject(0) and getString each throw
                                // JSONException for a missing array, an empty array or a missing
                                // id, and all of these land in the catch below.
                                JSONArray payments = response.getJSONArray("payments");
                                JSONObject payment = payments.getJSONObject(0);
                                String payment_id = payment.getString("id");
                                if(!payment_id.equals("0")){
                                    updateUserDB();
                                }
                            } catch (JSONException e) {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                                alertDialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                                alertDialog.setIcon(R.drawable.user_not_found);
                                alertDialog.show();

                                Handler handler = new Handler();
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        alertDialog.dismiss();
                                        if (!isAdded()) return;
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        String UserPaymentVerified = prefs.getString("UserPaymentVerified", "");
                                        if(!UserPaymentVerified.equals("0")){
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                            fragmentTransaction.replace(R.id.content_fragment, new SelectPriceActivity()).addToBackStack(null);
                                            fragmentTransaction.commitAllowingStateLoss();
                                        }else{
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                            fragmentTransaction.replace(R.id.content_fragment, new PaymentActivity()).addToBackStack(null);
                                            fragmentTransaction.commitAllowingStateLoss();
                                        }
                                    }
                                };

                                handler.postDelayed(runnable, 4000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Dismiss the progress dialog
                            loading.dismiss();
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                            alertDialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                            alertDialog.setIcon(R.drawable.user_not_found);
                            alertDialog.show();

                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                    if (!isAdded()) return;
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String UserPaymentVerified = prefs.getString("UserPaymentVerified", "");
                                    if(!UserPaymentVerified.equals("0")){
                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                        fragmentTransaction.replace(R.id.content_fragment, new SelectPriceActivity()).addToBackStack(null);
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }else{
                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                        fragmentTransaction.replace(R.id.content_fragment, new PaymentActivity()).addToBackStack(null);
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                                }
                            };

                            handler.postDelayed(runnable, 4000);
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // Basic auth built from ApiHelper credentials: the "user:password" form is
                    // base64-encoded with NO_WRAP, so no line break ends the header value.
                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
            // Add the request to the RequestQueue.
            RequestQueue queue = requestQueue(getContext());
            queue.add(jsonObjectRequest);
        }

    }

    /**
     * Builds "REF", then the Unix time in seconds, then a random suffix. nextInt(899999) yields 0
     * to 899998, so the suffix runs from 100000 to 999998 and always has six digits. Example:
     * seconds 1600000000 and a draw of 23456 give "REF1600000000123456".
     */
    public String randomReference() {
        Date dateNow = new Date();
        String dateInSeconds = String.valueOf((int) (dateNow.getTime() / 1000));
        Random rnd = new Random();
        int random = 100000 + rnd.nextInt(899999);

        return "REF"+dateInSeconds+random;
    }

    /**
     * Posts the amount to api_url + "/api/biker/payment/" + UserID. If the first biker row has an
     * id other than "0", the user is marked verified, the returned balance is stored and the saved
     * payment keys are cleared before the success dialog shows.
     */
    public void updateUserDB() {
        if(isNetworkAvailable()){
            final ProgressDialog loading = ProgressDialog.show(getContext(), getResources().getString(R.string.code_updating_user_data), getResources().getString(R.string.code_please_wait));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String biker_id = prefs.getString("UserID", "");
            String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = api_url + "/api/biker/payment/" + biker_id;

            JSONObject jo = new JSONObject();
            try {
                // The body carries only the cents string; the user is named by the UserID at the
                // end of the URL.
                jo.put("amount", amount);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Dismiss the progress dialog
                            loading.dismiss();
                            //update user db
                            try {
                                JSONArray bikers = response.getJSONArray("bikers");
                                JSONObject biker = bikers.getJSONObject(0);
                                String user_id = biker.getString("id");
                                if(!user_id.equals("0")){
                                    // commit writes synchronously, so the verified flag and the
                                    // balance are saved before the success dialog and the move to
                                    // PaymentsActivity.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                    editor.putString("UserPaymentVerified", "1");
                                    // The balance arrives as a string and is stored as a float,
                                    // for example "12.50" becomes 12.5.
                                    editor.putFloat("UserBalance", Float.parseFloat(biker.getString("balance")));
                                    // Removes the four Payment* keys, so no saved payment data
                                    // stays in preferences after a success.
                                    editor.remove("PaymentOrderCode");
                                    editor.remove("PaymentToken");
                                    editor.remove("PaymentTransactionId");
                                    editor.remove("PaymentTable");
                                    editor.commit();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getResources().getString(R.string.code_payment_success));
                                    alertDialog.setMessage(getResources().getString(R.string.code_payment_success_amount_added));
                                    alertDialog.setIcon(R.drawable.complete);
                                    alertDialog.show();

                                    Handler handler = new Handler();
                                    Runnable runnable = new Runnable() {
                                        public void run() {
                                            alertDialog.dismiss();
                                            if (!isAdded()) return;
                                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                            // On success the screen moves to PaymentsActivity
                                            // after 4000 ms. Both failure paths below go to
                                            // SelectPriceActivity instead and do not check
                                            // UserPaymentVerified.
                                            fragmentTransaction.replace(R.id.content_fragment, new PaymentsActivity()).addToBackStack(null);
                                            fragmentTransaction.commitAllowingStateLoss();
                                        }
                                    };

                                    handler.postDelayed(runnable, 4000);
                                }
                            } catch (JSONException e) {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                                alertDialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                                alertDialog.setIcon(R.drawable.user_not_found);
                                alertDialog.show();

                                Handler handler = new Handler();
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        alertDialog.dismiss();
                                        if (!isAdded()) return;
                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                        fragmentTransaction.replace(R.id.content_fragment, new SelectPriceActivity()).addToBackStack(null);
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                                };

                                handler.postDelayed(runnable, 4000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Dismiss the progress dialog
                            loading.dismiss();
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                            alertDialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                            alertDialog.setIcon(R.drawable.user_not_found);
                            alertDialog.show();

                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    alertDialog.dismiss();
                                    if (!isAdded()) return;
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,  R.anim.pop_enter, R.anim.pop_exit);
                                    fragmentTransaction.replace(R.id.content_fragment, new SelectPriceActivity()).addToBackStack(null);
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            };

                            handler.postDelayed(runnable, 4000);
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
            // Add the request to the RequestQueue.
            RequestQueue queue = requestQueue(getContext());
            queue.add(jsonObjectRequest);
        }
    }

    /**
     * These lifecycle overrides only pass through to MyFragment and add no behaviour.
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
     * Overrides MyFragment's check using ConnectivityManager. It returns false when there is no
     * active network (null) or when that network is not connected. It needs an attached fragment,
     * because getContext() returns null otherwise.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * getTransformation returns the text unchanged, so a field using this class shows what is
     * typed instead of masking it.
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }
}
