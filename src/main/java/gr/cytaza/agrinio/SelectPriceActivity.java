/*
 * Shows a set of price radio buttons and turns the chosen one into a stored payment amount before
 * moving to the payment screen. onCreateView reads ProjectID from the default shared preferences
 * to decide which buttons are visible. It then attaches a listener to the radio group that opens a
 * confirmation dialog for each choice. Confirming writes PaymentAmount in cents and replaces the
 * content fragment with PaymentActivity on the back stack. Cancelling removes PaymentAmount and
 * unchecks the group, and the preference write always happens before the fragment transaction is
 * committed.
 */
package gr.cytaza.agrinio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SelectPriceActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View root = inflater.inflate(R.layout.activity_selectprice, container, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // ProjectID falls back to "0" when it was never stored, and "0" lands in the final else
        // branch.
        String ProjectID = sharedPref.getString("ProjectID", "0");

        // The "1" branch and the fallback branch give the same result: 2 and 3 hidden, 5, 10, 20
        // and 50 shown. The remaining literal branch hides all six buttons.
        if (ProjectID.equals("1")){
            root.findViewById(R.id.radioPrice2).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice5).setVisibility(View.VISIBLE);
            root.findViewById(R.id.radioPrice10).setVisibility(View.VISIBLE);
            root.findViewById(R.id.radioPrice20).setVisibility(View.VISIBLE);
            root.findViewById(R.id.radioPrice50).setVisibility(View.VISIBLE);
        }else if (ProjectID.equals("other project id")){
            root.findViewById(R.id.radioPrice2).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice5).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice10).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice20).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice50).setVisibility(View.GONE);
        }else{
            root.findViewById(R.id.radioPrice2).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice3).setVisibility(View.GONE);
            root.findViewById(R.id.radioPrice5).setVisibility(View.VISIBLE);
            root.findViewById(R.id.radioPrice10).setVisibility(View.VISIBLE);
            root.findViewById(R.id.radioPrice20).setVisibility(View.VISIBLE);
            root.findViewById(R.id.radioPrice50).setVisibility(View.VISIBLE);
        }

        RadioGroup rg = (RadioGroup) root.findViewById(R.id.rg);
        // The listener fires on every change of the checked button, including the -1 that
        // RadioGroup reports when the group is cleared.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId of -1 means no button is checked.
                if (checkedId != -1){
                    // The button is looked up in the fragment's root view by the id reported. Its
                    // visible label, not its id, then decides both the dialog text and the stored
                    // amount.
                    RadioButton myRB = (RadioButton) SelectPriceActivity.this.getView().findViewById(checkedId);

                    String choice = myRB.getText().toString();

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                    dialog.setPositiveButton(getResources().getString(R.string.code_continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            // Matching is on the exact label text, so "20 €" stores "2000". A
                            // label that matches none of the six writes nothing, which leaves any
                            // earlier PaymentAmount in place.
                            SharedPreferences.Editor editor = sharedPref.edit();

                            // amounts are stored in cents
                            if (choice.equals("2 €")){
                                editor.putString("PaymentAmount", "200");
                            }
                            if (choice.equals("3 €")){
                                editor.putString("PaymentAmount", "300");
                            }
                            if (choice.equals("5 €")){
                                editor.putString("PaymentAmount", "500");
                            }
                            if (choice.equals("10 €")){
                                editor.putString("PaymentAmount", "1000");
                            }
                            if (choice.equals("20 €")){
                                editor.putString("PaymentAmount", "2000");
                            }
                            if (choice.equals("50 €")){
                                editor.putString("PaymentAmount", "5000");
                            }

                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so the next screen already sees the new value.
                            editor.apply();

                            android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            // Replacing with addToBackStack(null) lets Back return to this price
                            // list.
                            transaction.replace(R.id.content_fragment, new PaymentActivity()).addToBackStack(null);
                            transaction.commit();

                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //remove saved payment amount
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = sharedPref.edit();

                            // Removing the key, rather than writing a zero, leaves no amount for
                            // later screens to pick up.
                            editor.remove("PaymentAmount");
                            editor.apply();
                            // unchecked, so that the same amount can be picked again
                            rg.clearCheck();
                            // The clearCheck call just above has already re-entered the listener
                            // with -1, so cancelling is followed by the no-amount dialog.
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = dialog.create();
                    alert.setTitle(choice);
                    // The message joins the selected-amount string, the label and the confirm
                    // string with no separators, so any spacing has to come from the string
                    // resources.
                    alert.setMessage(getResources().getString(R.string.code_selected_amount)+choice+getResources().getString(R.string.code_confirm_continue));
                    alert.setIcon(R.drawable.money);

                    alert.show();
                } else {
                    // Shown whenever the group reports no selection, including right after a
                    // cancel. This dialog has no buttons.
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setTitle(getResources().getString(R.string.code_fail));
                    alert.setMessage(getResources().getString(R.string.code_no_amount_selected));
                    alert.setIcon(R.drawable.money);

                    alert.show();
                }
            }
        });

        return root;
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

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network, as in airplane mode, gives false.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
