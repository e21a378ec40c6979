/*
 * Hands sign-in to TaxisActivity and acts on its result. A "register" result opens the
 * registration screen. A "login" result copies the returned biker JSON into default
 * SharedPreferences and lets MainActivity route to the first screen from those values.
 * setupContext runs whenever the view is built, so the API settings are loaded before later
 * screens use them.
 */
package gr.cytaza.agrinio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen, kept as a fragment despite its name. Its button opens TaxisActivity (TAXISnet);
 * a known tax id comes back as "login" with the biker, an unknown one as "register", whose details
 * TaxisActivity has stored for RegisterActivity to prefill.
 */
public class LoginActivity extends MyFragment {

    /**
     * Request code that onActivityResult matches to pick out the TaxisActivity result.
     */
    private static final int TAXIS_REQUEST = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setup the api helper context
        ApiHelper.setupContext(getActivity());

        View rootview = inflater.inflate(R.layout.activity_login, container, false);

        Button taxisButton = (Button) rootview.findViewById(R.id.btn_login_taxis);
        taxisButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started from the fragment, not the activity, so the result is delivered to this
                // fragment's onActivityResult.
                startActivityForResult(new Intent(getActivity(), TaxisActivity.class), TAXIS_REQUEST);
            }
        });

        return rootview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sign-in, a different request or a missing intent all leave the screen as it
        // is.
        if (requestCode != TAXIS_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        String action = data.getStringExtra("action");
        // Comparing from the literal side means a result without an "action" extra matches neither
        // branch.
        if ("register".equals(action)) {

            // RegisterActivity prefills the Taxis... values that TaxisActivity stored
            ((MainActivity) getActivity()).openScreen(new RegisterActivity());

        } else if ("login".equals(action)) {

            try {
                // store the user details, under the same keys as RegisterActivity
                JSONObject biker = new JSONObject(data.getStringExtra("biker"));
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                // getString throws JSONException for any missing key, so a biker object lacking
                // one of these fields lands in the catch before apply, with none of these values
                // saved.
                editor.putString("UserID", biker.getString("id"));
                editor.putString("UserTaxID", biker.getString("tax_id"));
                editor.putString("UserFirstname", biker.getString("first_name"));
                editor.putString("UserLastname", biker.getString("last_name"));
                editor.putString("UserEmail", biker.getString("email"));
                editor.putString("UserMobile", biker.getString("mobile"));
                editor.putString("UserAddress", biker.getString("address"));
                editor.putString("UserBirthYear", biker.getString("birth_year"));
                editor.putString("UserMobileVerified", biker.getString("mobile_verified"));
                editor.putString("UserPaymentVerified", biker.getString("payment_verified"));
                editor.putString("UserAvatar", biker.getString("avatar"));
                // The balance arrives as a string and is kept as a float, the type
                // PaymentsActivity reads back with getFloat.
                editor.putFloat("UserBalance", Float.parseFloat(biker.getString("balance")));
                editor.apply();

                ((MainActivity) getActivity()).openFirstScreen();
            } catch (JSONException e) {
                // On a parse failure the user stays on this screen.
                e.printStackTrace();
            }
        }
    }
}
