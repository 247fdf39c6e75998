package com.bradalia.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
A generic dialog for choosing an item from a list.
*/
public class ItemChooser extends DialogFragment implements AdapterView.OnItemClickListener
{
	ListView _list; 			// list for items to choose from
	List<Map<String, Object>> _data; // selection data
	View _main; 				// main view area of this view
	String _title; 				// title of the item chooser list
	List<AdapterView.OnItemClickListener> _listeners = new ArrayList<AdapterView.OnItemClickListener>(); // listeners for item select events

	int _layout = R.layout.item_chooser;
	int _layoutItem = R.layout.chooser_item;
	
	/**
	 * Parallel arrays: the "text" value of each item map is shown in R.id.textView of
	 * chooser_item.
	 */
	int[] ids = { R.id.textView };
	String[] keys = { "text" };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // No dialog title. _title is shown in the layout's own textView instead.
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}
	
	/**
	 * Inflates the chooser layout and binds the list data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// setTitle and setListData must be called before the view is created. Later calls do not
		// reach the adapter built here.
		View v = inflater.inflate(_layout, container, false);
		_main = v;
		_list = (ListView)v.findViewById(R.id.listView);
        ((TextView)v.findViewById(R.id.textView)).setText(_title);
        ListAdapter adapter = new SimpleAdapter(v.getContext(), _data, _layoutItem, keys, ids);
        _list.setAdapter(adapter);
        _list.setOnItemClickListener(this);
		return v;
	}
	
	// displays the guest label of the rule, hiding the view when the label is empty
	public boolean setViewValue(View view, Object data, String textRepresentation)
	{
		// data must be an AugustRule with a guest. The textView is hidden when the guest label is
		// empty.
		AugustGuest user = ((AugustRule)data).getGuest();
	    if (view.getId() == R.id.textView )
	    {
	    	String textBuf = user.getGuestLabel();
	    	((TextView)view).setText(textBuf);
	    	view.setVisibility(textBuf.isEmpty() ? View.GONE : View.VISIBLE);
	    }
	    return true;
	}

	/**
	 * On item click.
	 *
	 * @param parent the parent
	 * @param view the view
	 * @param position the position
	 * @param id the id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Every registered listener gets each click, in the order they were added.
		for (AdapterView.OnItemClickListener listener : _listeners)
			listener.onItemClick(parent, view, position, id);	
	}

	// title of the dialog
	public void setTitle(String s) { _title = s; }
	
	// the list data as a listview adapter
	public void setListData(List<Map<String, Object>> data)
	{
		_data = data;
	}

	// add item select listener
	public void addOnItemListener(AdapterView.OnItemClickListener listener) 
	{ 
		// A listener added twice is kept once, so it is called only once per click.
		if (_listeners.indexOf(listener) == -1)
			_listeners.add(listener);
	}

	// remove an item select listener
	public void removeOnItemListener(AdapterView.OnItemClickListener listener) 
	{ 
		// Removing a listener that was never added does nothing.
		if (_listeners.indexOf(listener) != -1)
			_listeners.remove(listener);
	}
}
