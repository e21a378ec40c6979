/*
 * Fills the account screen from values in default shared preferences and wires three buttons that
 * ask the hosting MainActivity to open the rentals, payments or report screen. The preferences are
 * read once per view creation, so the details only change when the view is rebuilt.
 */
package gr.cytaza.agrinio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The signed-in user's account: name, email and mobile, with the ways to the rentals, the payments
 * and the problem report.
 */
public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View rootView = inflater.inflate(R.layout.activity_user, container, false);

        // Missing keys fall back to empty strings, so with no stored names the name field shows a
        // single space instead of failing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        ((TextView) rootView.findViewById(R.id.user_name)).setText(prefs.getString("UserFirstname", "") + " " + prefs.getString("UserLastname", ""));
        ((TextView) rootView.findViewById(R.id.user_email)).setText(prefs.getString("UserEmail", ""));
        ((TextView) rootView.findViewById(R.id.user_mobile)).setText(prefs.getString("UserMobile", ""));

        ((Button) rootView.findViewById(R.id.btn_rentals)).setOnClickListener(new View.OnClickListener() {
            // Each handler casts the host to MainActivity, so this fragment only works inside that
            // activity. Every tap creates a fresh screen instance.
            public void onClick(View v) {
                ((MainActivity) getActivity()).openScreen(new RentalsActivity());
            }
        });
        ((Button) rootView.findViewById(R.id.btn_payments)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).openScreen(new PaymentsActivity());
            }
        });
        ((Button) rootView.findViewById(R.id.btn_report)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).openScreen(new ReportActivity());
            }
        });

        return rootView;
    }
}
