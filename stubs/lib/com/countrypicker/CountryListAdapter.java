// Stand-in for the country-picker library that the app uses (not served by any registry): called members only.
// Each row is the picker's row layout, with the country's name in its row_title view.
package com.countrypicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CountryListAdapter extends BaseAdapter {
    protected List<Country> countries;
    private final LayoutInflater inflater;
    int rowLayout;

    public CountryListAdapter(Context context, List<Country> countries) {
        this.countries = countries;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(((Country) getItem(position)).getName());
        return row;
    }
}
