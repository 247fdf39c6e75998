// Stand-in for the country-picker library that the app uses (not served by any registry): called members only.
// A dialog with a search box, which hands its text to the search listener, and the list of countries,
// whose row click hands the country to the picker's listener.
package com.countrypicker;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

public class CountryPicker extends DialogFragment {
    private CountryListAdapter adapter;
    private CountrySearchListener searchListener;
    private CountryPickerListener listener;
    private int rowLayout = R.layout.country_code_row;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setCountryListAdapter(CountryListAdapter adapter) {
        this.adapter = adapter;
        adapter.rowLayout = rowLayout;
    }

    public void setCountrySearchListener(CountrySearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setRowLayout(int rowLayout) {
        this.rowLayout = rowLayout;
        if (adapter != null) adapter.rowLayout = rowLayout;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_picker, container, false);
        getDialog().setTitle(getArguments().getString("title"));
        ListView list = (ListView) view.findViewById(R.id.country_picker_listview);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Country country = (Country) adapter.getItem(position);
                if (listener != null) listener.onSelectCountry(country.getName(), country.getCode());
            }
        });
        EditText search = (EditText) view.findViewById(R.id.country_picker_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchListener != null) searchListener.search(adapter, s.toString());
            }
        });
        return view;
    }
}
