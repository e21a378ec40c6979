/*
 * Stand-in for the card entry screen of the credit card design library
 * (com.cooltechworks:creditcarddesign), which no registry here serves. PaymentActivity starts it
 * for a result and reads the card that the user typed from the extras "card_holder_name",
 * "card_number", "card_expiry" (MM/YY) and "card_cvv". The real one draws an animated card; this
 * one is a plain form built in code (it has no resources of its own): four fields and a done
 * button that returns RESULT_OK with what was typed; back returns RESULT_CANCELED.
 */
package com.cooltechworks.creditcarddesign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CardEditActivity extends Activity {

    private EditText holderName;
    private EditText number;
    private EditText expiry;
    private EditText cvv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);

        holderName = field(form, "Card holder", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        number = field(form, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiry = field(form, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        cvv = field(form, "CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("card_holder_name", holderName.getText().toString().trim());
                data.putExtra("card_number", number.getText().toString().replace(" ", ""));
                data.putExtra("card_expiry", expiry.getText().toString().trim());
                data.putExtra("card_cvv", cvv.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        form.addView(done);

        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        form.addView(editText);
        return editText;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
