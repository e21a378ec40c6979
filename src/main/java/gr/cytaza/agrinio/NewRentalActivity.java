/*
 * One screen with a code field and a button. A press with a non-blank code passes the trimmed code
 * to MyFragment.rentBike, which makes the request and shows the dialogs.
 */
package gr.cytaza.agrinio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

/**
 * Rents a bike by the code written on it, typed by the user.
 */
public class NewRentalActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the credentials that rentBike's request sends.
        ApiHelper.setupContext(getActivity());
        final View rootView = inflater.inflate(R.layout.activity_new_rental, container, false);

        final EditText bike_code = (EditText) rootView.findViewById(R.id.input_bike_code);
        Button btn_rent_bike = (Button) rootView.findViewById(R.id.btn_rent_bike);
        btn_rent_bike.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A blank or whitespace-only field makes the press do nothing, with no message.
                if (!isEmpty(bike_code)) {
                    rentBike(bike_code.getText().toString().trim());
                }
            }
        });

        return rootView;
    }
}
