/*
 * Stand-in for the international phone input view of net.rimoto:intl-phone-input, which no
 * package registry serves here. RegisterActivity puts it in its layout as input_mobile and asks it
 * only whether the typed number is valid (isValid) and for the number in international form
 * (getNumber, e.g. +3069...). The user types into its one EditText, whose hint is the example
 * Greek mobile; numbers without a country code are read as Greek. Parsing, validation, formatting
 * and the example are handed on to libphonenumber.
 */
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class IntlPhoneInput extends LinearLayout {

    private static final String DEFAULT_COUNTRY = "GR";

    private final EditText mPhoneEdit;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mPhoneEdit = new EditText(context);
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        mPhoneEdit.setHint(util.format(util.getExampleNumberForType(DEFAULT_COUNTRY, PhoneNumberUtil.PhoneNumberType.MOBILE),
                PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        addView(mPhoneEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The typed number, or null when it can't be read as a phone number. */
    private Phonenumber.PhoneNumber parse() {
        try {
            return PhoneNumberUtil.getInstance().parse(mPhoneEdit.getText().toString(), DEFAULT_COUNTRY);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    /** The number in international (E.164) form, e.g. +306912345678; null when unreadable. */
    public String getNumber() {
        Phonenumber.PhoneNumber number = parse();
        if (number == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
