package com.bradalia.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustHouse;
import com.bradalia.service.AugustService;
import com.bradalia.ui.LockImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.KeepName;

public class StructureAssociationActivity extends FormActivity {

	private static final String TAG = StructureAssociationActivity.class.getSimpleName();
	
	private Object[] mHouses = null;
	private JSONObject mStructures = null;
	private Iterator<?> mStructuresIterator = null;
	private NestStructure mCurrentStructure = new NestStructure();
	
	private ArrayList<Object> _keychainData = null;

	ViewAdapter adapter = null; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.single_form);
        setActionBarLayout(R.layout.single_actionbar);
        super.onCreate(savedInstanceState);
		// Requested once super.onCreate has bound the service, so the reply, which needs it, comes
		// after the connection. It arrives later through onGetNestStructures.
		App.getApi().getNestStructures(onGetNestStructures);
        initFieldsLayout(R.layout.structure_association_activity);
        
        setTitle("NEST");
        
        findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
        
        // slide the form in from the bottom
        overridePendingTransition(R.anim.slide_up, R.anim.noop);
	}
	
	AugustApi.ApiCallback onGetNestStructures = new AugustApi.ApiCallback(this, "onGetNestStructures");
	
	@KeepName
	public void onGetNestStructures(AugustApi.Response rsp) {
		AugustService service = getService();
		// On failure, or with no bound service, the user goes back to a refreshed keychain.
		if (rsp.status == AugustApi.Status.SUCCESS && service != null) {

            _keychainData = new ArrayList<Object>();

            mStructures = (JSONObject) rsp.payload;
            // Structures are offered one at a time, in key order.
            mStructuresIterator = mStructures.keys();
            
			// Called before the list is built. If there are no structures, the activity leaves for
			// the keychain at once.
			associateNextStructure();
			
			mHouses = getService().getUserHouses();
            if (mHouses != null) {
                for (Object obj : mHouses) {
                    Map house = (Map)obj;
                    boolean bOwner = AugustGuest.isOwnerType(((String) house.get("type")));

                    //Get List of Locks for this house
                    List<Map<String,String>> locks = _service.getUserLocksByHouseId((String) house.get("HouseID"));

                    // Only owner types with locks get associated
                    if (bOwner && locks.size() > 0){
                        _keychainData.add(house);
                    }
                }
            }

            // Add None option
            Map none = new HashMap<String, String>();
            // The None row has no HouseID, so choosing it only skips the current structure.
            none.put("HouseName", "None");
            none.put("type", "superuser");
            _keychainData.add(none);
            
            adapter = new ViewAdapter(StructureAssociationActivity.this, _keychainData, keyBinding, textBinding);

            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(adapter);

            findViewById(R.id.listView).setVisibility(View.VISIBLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                    AugustHouse house = new AugustHouse((Map<String, String>) _keychainData.get(position));

                    if (house.getID() != null) {
                    	// Uses mCurrentStructure before associateNextStructure below replaces it.
                    	App.getApi().associateNestStructure(house.getID(), mCurrentStructure.structure_id, mCurrentStructure.name, onAsscociateNestStructure);
                    	// Removing the chosen house stops it being picked for a later structure.
                    	_keychainData.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                    
                    associateNextStructure();
                }
            });
        } 
        else {
            //Return to the keychain
            Map params = new HashMap();
            params.put("KEYCHAIN_REFRESH", true);
            callActivityAndClearStackWithParams(KeychainActivity.class, params);
            finish();
        }
	}
	
	public void associateNextStructure() {
		if (mStructuresIterator != null && mStructuresIterator.hasNext()) {
			String key = (String) mStructuresIterator.next();
			try {
				JSONObject s = (JSONObject) mStructures.get(key); 
				
				mCurrentStructure.structure_id = s.getString("structure_id");
				mCurrentStructure.name = s.getString("name");
				
				TextView associateTextView = (TextView) findViewById(R.id.associate);
				String labelFormat = getString(R.string.THIRDPARTY_associate);
				associateTextView.setText(String.format(labelFormat, mCurrentStructure.name));
			} catch (JSONException e) {
				finish();
			}
		} else {
			// go back to the keychain
			Map params = new HashMap();
			params.put("KEYCHAIN_REFRESH", true);
			callActivityAndClearStackWithParams(KeychainActivity.class, params);
			finish();
		}
	}
	
	/**
	 * The field name differs from the method name. Only the string must match the method.
	 */
	AugustApi.ApiCallback onAsscociateNestStructure = new AugustApi.ApiCallback(this, "onAssociateNestStructure");
	
	/**
	 * The reply is only logged, and a failed association does not stop the flow.
	 */
	@KeepName
	public void onAssociateNestStructure(AugustApi.Response rsp) {
		Log.i(TAG, "associated structure to house");
	}
	
	
	/**
	 * Paired by index with textBinding: HouseName goes to textView, type to lockImageView, and
	 * HouseID to imageView.
	 */
	static final String [] keyBinding = { "HouseName", "type", "HouseID" };
    static final int []textBinding = { R.id.textView, R.id.lockImageView, R.id.imageView };


    /**
     * This is a View Adapter for list objects
     */
    class ViewAdapter extends SimpleAdapter{
        int []_viewIds;         // Array of View Ids
        String []_keys;         // Data attached to the views in the row
        LayoutInflater _inflater;

        public ViewAdapter(Context context, List data, String[] from, int[] to) {
            super(context, data, R.layout.keychain_item_left, from, to);
            _viewIds = to;
            _keys = from;
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map data = (Map)getItem(position);
            String tagType = getString(R.string.RIGHT);
            View v;

            // recycle view if possible
            if (convertView != null && convertView.getTag().equals(tagType)) {
                v = convertView;
            }
            else {
                v = _inflater.inflate(R.layout.keychain_item_right, parent, false);
            }

            if (data != null) {
                for (int i = 0; i < _keys.length; i++) {
                    // Get the view id and bound key
                    String str;
                    str = (String) data.get(_keys[i]);
                    View view = v.findViewById(_viewIds[i]);

                    setViewValue(view, data, str);
                }
            }

            return v;
        }

        // Handle custom building of the views as they are bound
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Determine what to do based on view id
            switch (view.getId()) {
                // Lock image shows the lock icon
                case R.id.lockImageView:
                {
                    ((LockImageView)view).setState(LockImageView.State.LOCK_ICON);
                    break;
                }

                case R.id.textView:
                {
                    // Show the house name
                    ((TextView)view).setText(textRepresentation);
                    view.requestLayout();
                    break;
                }

                case R.id.imageView:
                {
                    AugustHouse houseData = AugustHouse.find(textRepresentation);
                    prepareImage((ImageView)view, houseData, R.drawable.house_default);
                    break;
                }

                default:
                    break;
            }

            // Return true to tell ListView that we handled the binding
            return true;
        }
    }
	
	class NestStructure {
		public String structure_id;
		public String name;
	}
}
