/*
 * Shows the stored balance and a button in the project color that opens SelectPriceActivity to add
 * money. Both values come from default SharedPreferences, as written by LoginActivity and
 * MainActivity.
 */
package gr.cytaza.agrinio;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The user's balance (UserBalance, in cents, shown in euros) and a button to add money.
 */
public class PaymentsActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_payments, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Example: a stored 1250.0 cents becomes 12.5 and formats as "12.50", and no stored
        // balance shows "0.00". String.format uses the default locale, so the decimal separator
        // can be a comma.
        String balance = String.format("%.2f", prefs.getFloat("UserBalance", 0) / 100);
        ((TextView) rootView.findViewById(R.id.balance)).setText(getResources().getString(R.string.code_balance) + balance + "€");

        Button addMoney = (Button) rootView.findViewById(R.id.btn_addmoney);
        try {
            // An empty or malformed ProjectColor makes parseColor throw, and the catch keeps the
            // button's layout color.
            addMoney.setBackgroundColor(Color.parseColor(prefs.getString("ProjectColor", "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        addMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openScreen(new SelectPriceActivity());
            }
        });

        return rootView;
    }
}
