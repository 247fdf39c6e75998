// Stand-in for the country-picker library that the app uses (not served by any registry).
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
