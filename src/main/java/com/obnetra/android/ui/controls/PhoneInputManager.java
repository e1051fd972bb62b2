/*
 * Sets up a country spinner and a calling-code label for phone number entry. The spinner lists the
 * PhoneInfo countries and starts at the entry matching the local country; each selection copies
 * the text inside that entry's last parentheses into the prefix label. When QikUtil returns a
 * known number longer than five characters, that number fills the other prefix field, and the
 * spinner and both prefix views are hidden.
 */
package com.obnetra.android.ui.controls;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

public class PhoneInputManager {
    private final Spinner mCountrySpinner;
    private final TextView mPhonePrefix;
    private final Activity mCtx;
    private static final String TAG = "PhoneInputManager";

    public PhoneInputManager(Activity ctx, Spinner countrySpinner, TextView phonePrefix,
            TextView mainActivityPhonePrefix) {

        mCountrySpinner = countrySpinner;
        mPhonePrefix = phonePrefix;
        mCtx = ctx;
        ArrayAdapter countriesAdapter;
        countriesAdapter =
                new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, PhoneInfo
                        .getCountries());
        countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countriesAdapter);

        countrySpinner.setOnItemSelectedListener(new SpinnerListener());
        // Falls back to the first entry when the local country is not in the list.
        countrySpinner.setSelection(findCallingCode(countriesAdapter));
        // getSelectedItem is null when the country list is empty, and the prefix is then left
        // untouched.
        if (countrySpinner.getSelectedItem() != null) {
            updatePhonePrefix();
        }
        String phoneNumber = QikUtil.getPhoneNumber();
        if (phoneNumber != null && phoneNumber.length() > 5) {
            mainActivityPhonePrefix.setText(phoneNumber);
            mainActivityPhonePrefix.setEnabled(false);
            mainActivityPhonePrefix.setVisibility(View.GONE);
            mPhonePrefix.setVisibility(View.GONE);
            // The known number is whole: the hidden calling code must not be put before it.
            mPhonePrefix.setText("");
            mCountrySpinner.setVisibility(View.GONE);
        }
    }

    private void updatePhonePrefix() {
        String selected = (String) mCountrySpinner.getSelectedItem();
        CharSequence phone =
                selected.subSequence(selected.lastIndexOf('(') + 1, selected.lastIndexOf(')'));
        // Longer codes get smaller text: 5 or more characters use 14, exactly 4 use 16, and 3 or
        // fewer use 18.
        if (phone.length() > 4) {
            mPhonePrefix.setTextSize(14);
        } else if (phone.length() > 3) {
            mPhonePrefix.setTextSize(16);
        } else {
            mPhonePrefix.setTextSize(18);
        }
        mPhonePrefix.setText(phone);
    }


    private int findCallingCode(ArrayAdapter<Object> countriesAdapter) {
        final String localCountry = PhoneInfo.getCountry(true).trim();
        for (int i = 0; i < countriesAdapter.getCount(); i++) {
            String item = countriesAdapter.getItem(i).toString().trim();
            // Compares the whole trimmed entry text with the trimmed local country string and
            // returns the first index that matches.
            if (item.equals(localCountry)) {
                QLog.d(TAG, "findCallingCode():  match found@" + i + " " + item);
                return i;
            }
        }
        return 0;
    }

    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updatePhonePrefix();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

}
