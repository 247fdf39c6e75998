/*
 * Provides a phone number input made of a country dial-code label and a number field, and returns
 * the number as raw, joined or normalized text. Tapping the label opens a country picker. Its list
 * is a filtered copy of a country list that is decoded once from a string resource and cached in a
 * static field shared by every instance. Picking a country sets the code, clears the number and
 * swaps the hint and formatting watcher to that region. The views are bound and the actionDone
 * attribute read in onInflate is applied in onStart; before that, the getters return null.
 */
package com.bradalia.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalia.app.R;
import com.bradalia.util.AugustPhoneUtil;
import com.bradalia.util.LogUtil;
import com.bradalia.util.PhoneNumberFormattingTextWatcher;
import com.countrypicker.Country;
import com.countrypicker.CountryListAdapter;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.countrypicker.CountrySearchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneEditFieldFragment extends Fragment implements View.OnClickListener, CountryPickerListener {
    private static final LogUtil LOG = LogUtil.getLogger(PhoneEditFieldFragment.class);

    TextView _phoneNumberCountry = null;
    EditText _phoneNumberText = null;

    PhoneNumberFormattingTextWatcher _phoneFormatter = null;

    CountryPicker picker;
    List<Country> selectedCountriesList;

    /**
     * Shared by every instance and filled once by getAllCountries; SearchListener reads it
     * directly.
     */
    static List<Country> allCountriesList;

    // set from the layout attributes, applied once the view exists
    private boolean _imeActionDone = false;

    /**
     * Decodes the Base64 resource with the default flags and reads the bytes as UTF-8 JSON text.
     */
    private static String readFileAsString(Context context) throws IOException {
        // the country list is stored base64-encoded in a string resource
        byte[] data = Base64.decode(context.getResources().getString(R.string.countries_json), Base64.DEFAULT);
        return new String(data, "UTF-8");
    }


    public List<Country> getAllCountries() {
        // The list is assigned before parsing. After a parse error, the entries read so far
        // (possibly none, and unsorted) stay cached and are not reloaded.
        if (allCountriesList == null) {
            try {
                allCountriesList = new ArrayList<Country>();
                String allCountriesString = readFileAsString(getActivity());
                JSONArray jsonObject = new JSONArray(allCountriesString);

                for(int i = 0; i < jsonObject.length(); i++) {
                    JSONObject obj = jsonObject.getJSONObject(i);
                    Country country = new Country();
                    Object countryCode = obj.get("dial_code");
                    Object countryName = obj.get("name");

                    // values that are not strings are stored as null
                    country.setCode(countryCode instanceof String ? (String) countryCode : null);
                    country.setName(countryName instanceof String ? (String) countryName : null);

                    allCountriesList.add(country);
                }

                // Sorted by name with String.compareTo, so the order is case-sensitive and follows
                // character codes.
                Collections.sort(allCountriesList, new Comparator<Country>() {
                    @Override
                    public int compare(Country lhs, Country rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            } catch (Exception e) {
                LOG.error("Could not parse country list", e);
            }
        }

        return allCountriesList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.phone_field, null);
    }

    @Override
    public void onInflate (Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // Only the first attribute of the styleable is read, and its text must equal actionDone
        // exactly.
        int[] PHONE_EDIT_FIELD_ATTRS = R.styleable.PhoneEditFieldFragment;

        TypedArray a = activity.obtainStyledAttributes(attrs, PHONE_EDIT_FIELD_ATTRS);

        CharSequence imeAction = a.getText(0);
        if (imeAction != null && imeAction.equals("actionDone")) {
            _imeActionDone = true;
        }
        // Returns the TypedArray, as required once its values are read.
        a.recycle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // get phone number view
        _phoneNumberCountry = (TextView) getView().findViewById(R.id.phonenumber_country);
        _phoneNumberCountry.setOnClickListener(this);

        _phoneNumberText = (EditText) getView().findViewById(R.id.phonenumber);
        if (_imeActionDone) {
            _phoneNumberText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // The starting region comes from whatever dial code the layout shows.
        String regionCode = getRegionCode();

        updatePhoneHint(regionCode);
        updatePhoneFormatter(regionCode);
    }

    /**
     * Adds the dial code to each row that the base adapter builds.
     */
    class MyCountryListAdapter extends CountryListAdapter {

        public MyCountryListAdapter(Context c, List<Country> countries) {
            super(c, countries);
        }

        public Object getItem(int pos) {
            // countries is the list passed in, which is the same selectedCountriesList that
            // SearchListener refills.
            return countries.get(pos);
        }

        // show the dial code in each row
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View cellView =  super.getView(position, convertView, parent);
            Country country = (Country) getItem(position);
            TextView countryCode = (TextView) cellView.findViewById(R.id.country_code);
            countryCode.setText(country.getCode());
            return cellView;
        }
    }

    @Override
    public void onClick(View v) {
        // Each opening builds a new picker over a fresh full copy, so an earlier search does not
        // carry over.
        if (v == _phoneNumberCountry) {
            picker = CountryPicker.newInstance(getString(R.string.SIGNUP_mobile_country_dialog_title));

            // copy of the full list that the search listener filters
            selectedCountriesList = new ArrayList<Country>();
            selectedCountriesList.addAll(getAllCountries());
            picker.setCountryListAdapter(new MyCountryListAdapter(getActivity(), selectedCountriesList));
            picker.setCountrySearchListener(new SearchListener());
            picker.setRowLayout(R.layout.country_code_row);
            picker.setListener(this);
            picker.show(getFragmentManager(), "COUNTRY_PICKER");
        }
    }

    // filters the picker list by country name
    class SearchListener implements CountrySearchListener {
        @Override
        public void search(CountryListAdapter adapter, String text) {
            // Refills the picker's list in place so the adapter sees the change. Matching is a
            // case-insensitive substring test, so "ger" keeps Algeria, Germany and Niger.
            selectedCountriesList.clear();
            for (Country country : PhoneEditFieldFragment.allCountriesList) {
                if (country.getName().toLowerCase(Locale.ENGLISH)
                        .contains(text.toLowerCase(Locale.ENGLISH))) {
                    selectedCountriesList.add(country);
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onSelectCountry(String name, String code) {
        // The number is cleared before the formatter is swapped, so the old region's watcher is
        // still attached when the text empties.
        picker.dismiss();

        _phoneNumberCountry.setText(code);
        _phoneNumberText.setText("");

        // Converts the chosen dial code to a region for the hint and the formatter.
        String regionCode = AugustPhoneUtil.getRegionCode(code);
        updatePhoneHint(regionCode);
        updatePhoneFormatter(regionCode);
    }

    /**
     * Returns the dial-code label text, or null if the view is not yet bound.
     */
    public String getCountryCode() {
        String s = null;
        try {
            s = _phoneNumberCountry.getText().toString();
        } catch (Exception e) {
            LOG.warn("Could not get countryCode", e);
        }
        return s;
    }

    public String getRegionCode() {
        String countryCode = getCountryCode();

        return AugustPhoneUtil.getRegionCode(countryCode);
    }

    /**
     * Raw field text, including any formatting the watcher added, or null before onStart.
     */
    public String getPhoneNumberOnly() {
        String s = null;
        try {
            s = _phoneNumberText.getText().toString();
        } catch (Exception e) {
            LOG.warn("Could not get phoneNumberOnly", e);
        }
        return s;
    }

    public String getPhoneNumber() {
        // Empty when no number is typed; otherwise the code and number are joined by one space, so
        // "+1" and "555 0100" give "+1 555 0100".
        String phone = getPhoneNumberOnly();
        return phone != null && !phone.isEmpty() ? getCountryCode() + " " + phone : "";
    }

    public String getNormalizedPhoneNumber() {
        return AugustPhoneUtil.getNormalizedPhoneNumber(getPhoneNumber());
    }

    private void updatePhoneHint(String regionCode) {
        String example = AugustPhoneUtil.getExamplePhoneNumber(regionCode);

        _phoneNumberText.setHint(example);
    }

    private void updatePhoneFormatter(String regionCode) {
        // Detaches the previous watcher first so only one formatter edits the field; a null region
        // falls back to the watcher's no-argument default.
        if (_phoneFormatter != null) {
            _phoneNumberText.removeTextChangedListener(_phoneFormatter);
            _phoneFormatter = null;
        }
        if (regionCode != null) {
            _phoneFormatter = new PhoneNumberFormattingTextWatcher(regionCode);
        } else {
            LOG.debug("Defaulting to using PhoneNumberFormattingTextWatcher with phone default locale");
            _phoneFormatter = new PhoneNumberFormattingTextWatcher();
        }
        _phoneNumberText.addTextChangedListener(_phoneFormatter);
    }

    /**
     * Needs the view to exist. Every editor action on the field, whatever its id, runs the
     * runnable and is reported as handled.
     */
    public void setImeAction(final Runnable imeActionRunnable) {
        EditText editText = (EditText) getView().findViewById(R.id.phonenumber);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                imeActionRunnable.run();
                return true;
            }
        });
    }
}
