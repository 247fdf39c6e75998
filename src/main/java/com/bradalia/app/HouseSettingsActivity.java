/*
 * Edits an existing house: its name, its photo and, when the session enables it and the account
 * holds the matching token, the linked home structure it belongs to. Saving runs a chain of
 * asynchronous steps, each started from the callback of the step before: rename, then photo
 * upload, then link or unlink, then onTerminate reopens KeychainActivity with a refresh flag and a
 * cleared back stack. Structures fetched from the server fill _list, which the picker dialog's
 * adapter shares. oldStructureId, newStructureId and _disassociatedHouse record what the user
 * changed until updateNest acts on them.
 */
package com.bradalia.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bradalia.api.AugustApi.ApiCallback;
import com.bradalia.api.AugustApi.Response;
import com.bradalia.api.AugustApi.Status;
import com.bradalia.model.AugustHouse;
import com.bradalia.ui.TypefaceTextView;
import com.bradalia.util.LogUtil;
import com.bradalia.util.nest.API.NestStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.KeepName;

public class HouseSettingsActivity extends ProvisionLockToHouseActivity implements AdapterView.OnItemClickListener
{
	private static final LogUtil					LOG							= LogUtil.getLogger(HouseSettingsActivity.class);

	public static final String						INTENT_PARAM_HOUSEID		= "HouseID";

	AugustHouse										_houseData;

	Dialog											_nestDialog;
	ApiCallback										onGetNestStructures			= new ApiCallback(this, "onGetNestStructures");
	ApiCallback										onDisassociateHouse			= new ApiCallback(this, "onDisassociateHouse");
	ApiCallback										onAssociateHouse			= new ApiCallback(this, "onAssociateHouse");
	/**
	 * Set when the sync switch is turned off and cleared when a structure is picked; while set,
	 * updateNest unlinks instead of linking.
	 */
	boolean											_disassociatedHouse			= false;
	/**
	 * An empty id means no structure chosen or stored.
	 */
	String											newStructureId				= "";
	String											newStructureName			= "";
	String											oldStructureId				= "";
	/**
	 * Filled by onGetNestStructures and read by the picker dialog's adapter, which holds this same
	 * list.
	 */
	ArrayList<NestStructure>						_list						= new ArrayList<NestStructure>();

	@Override
	public void initLayout()
	{
		super.initLayout();

		setTitle(getString(R.string.HOUSE_SETTINGS_title));
		findViewById(R.id.lock_settings_panel).setVisibility(View.GONE);
		((TextView) findViewById(R.id.form_body).findViewById(R.id.next_button)).setText(getString(R.string.SAVE));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (hasIntents())
			_houseId = getIntent().getExtras().getString(INTENT_PARAM_HOUSEID);
	}

	@Override
	protected void onServiceConnected()
	{
		super.onServiceConnected();

		// Reads the house from the service by the id taken in onCreate.
		_houseData = getService().getUserHouseById(_houseId);

		setText(R.id.houseName, _houseData.getName());

		if (_houseImage != null)
			((ImageView) findViewById(R.id.imageView)).setImageBitmap(_houseImage);
		else
			prepareImage((ImageView) findViewById(R.id.imageView), _houseData, R.drawable.add_photo);

		Boolean isNestEnabled = App.getApp().getVisibleSessionModel().getIsNestEnabled();
		if (isNestEnabled != null && isNestEnabled == true)
		{
			if (getService().getUserAccount().hasToken("nest"))
			{
				// The dialog below is built over _list before any result is added; the handlers
				// show it only once the list has entries.
				App.getApi().getNestStructures(onGetNestStructures);

				View nest_view = findViewById(R.id.nest_structure_panel);
				nest_view.setVisibility(View.VISIBLE);
				_nestDialog = buildNestStructuresDialog();
				TypefaceTextView nest_name = (TypefaceTextView) this.findViewById(R.id.house_nest_name);
				nest_name.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (_list.size() > 0)
						{
							_nestDialog.show();
						}
					}
				});

				// A house that is already linked carries a map with StructureName and StructureID;
				// with no map there is no stored link.
				Map nestData = (Map) _houseData.get("nestEnabled");
				Switch syncSwitch = (Switch) this.findViewById(R.id.nest_sync_switch);

				if (nestData != null)
				{
					String structureName = (String) nestData.get("StructureName");
					oldStructureId = (String) nestData.get("StructureID");
					TextView structureNameView = (TextView) this.findViewById(R.id.house_nest_name);
					structureNameView.setText(structureName);
					// Checked before the listener is attached, so restoring the state neither
					// flags a change nor opens the picker.
					syncSwitch.setChecked(true);
					findViewById(R.id.exisiting_nest_association_panel).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.exisiting_nest_association_panel).setVisibility(View.GONE);
				}

				syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b)
					{
						// Turning the switch on clears the removal flag at once, even if no
						// structure is picked afterwards.
						_disassociatedHouse = !b;

						if (b)
						{
							if (_list.size() > 0)
								_nestDialog.show();
						}
						else
						{
							findViewById(R.id.exisiting_nest_association_panel).setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	public void onTerminate()
	{
		// Runs at the end of a save chain; KEYCHAIN_REFRESH is passed and the back stack is
		// cleared.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("KEYCHAIN_REFRESH", true);
		callActivityAndClearStackWithParams(KeychainActivity.class, params);
	}

	@Override
	public void onClickNext(View v)
	{
		LOG.info("User clicked 'Next' button");
		dismissKeyboard();

		_houseName = getInputText(R.id.houseName);
		_lockName = getInputText(R.id.lockName);

		// Only the first matching change starts here; the later steps follow from the callbacks,
		// so a new name also leads on to the photo and link steps.
		if (_houseName.isEmpty())
		{
			showErrorMessage(getString(R.string.PROVISION_house_empty_name));
		}
		else if (!_houseData.getName().equals(_houseName))
		{
			showWaitingMessage(getString(R.string.HOUSE_SETTINGS_waiting),true);
			App.getApi().updateHouse(_houseId, _houseName, onPostHouse);
		}
		else if (_houseImage != null && _houseImage != _houseData.getImage())
		{
			updateHouseImage();
		}
		else if (_disassociatedHouse || !newStructureId.equals(oldStructureId))
		{
			updateNest();
		}
		else
		{
			finish();
		}

	}

	@Override
	public void onClickClose(View v)
	{
		LOG.info("User clicked on 'Close' button");
		finish();
	}

	// On selecting the structure
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		_disassociatedHouse = false;
		String structureId = _list.get(position).getId();
		String structureName = _list.get(position).getName();

		// newStructureId changes only when the pick differs from the stored structure.
		if (!oldStructureId.equals(structureId))
		{
			newStructureId = structureId;
			newStructureName = structureName;
		}

		TextView structureNameView = (TextView) this.findViewById(R.id.house_nest_name);
		structureNameView.setText(structureName);
		findViewById(R.id.exisiting_nest_association_panel).setVisibility(View.VISIBLE);
		// The dialog cannot be cancelled, so a selection here is how it closes.
		_nestDialog.dismiss();
	}

	@KeepName
	@Override
	public void onPostHouse(Response rsp)
	{
		LOG.trace("onPostHouse");
		if (rsp.status == Status.SUCCESS)
		{
			// After a successful rename the chain goes on to the photo, or straight to the link
			// step.
			if (_houseImage != null && _houseImage != _houseData.getImage())
			{
				updateHouseImage();
			}
			else
			{
				updateNest();
			}
		}
		else
		{
			showErrorMessage(getString(R.string.PROVISION_error));
			showWaitingMessage(null, false);
		}
	}

	@KeepName
	@Override
	public void onImageUpdated(Response rsp)
	{
		LOG.trace("onImageUpdated");
		showWaitingMessage(null, false);

		if (rsp.status == Status.SUCCESS)
			showPopupMessage(getString(R.string.UPLOADING_HOUSE_PHOTO_SUCCESS));
		else
			showPopupMessage(getString(R.string.UPLOADING_HOUSE_PHOTO_FAILURE));

		// Runs even when the upload failed, so a failed photo does not stop the link change.
		updateNest();
	}

	@KeepName
	public void onGetNestStructures(Response rsp)
	{
		if (rsp.status == Status.SUCCESS)
		{
			JSONObject structures = (JSONObject) rsp.payload;
			Iterator<?> iterator = structures.keys();
			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				try
				{
					JSONObject json = (JSONObject) structures.get(key);
					NestStructure ns = new NestStructure(json);
					// Leaves out the structure already chosen: the new pick if there is one,
					// otherwise the stored one; for stored "A" and results A and B, only B is
					// listed.
					if (newStructureId.length() > 0)
					{
						if (!newStructureId.equals(ns.getId()))
						{
							_list.add(ns);
						}
					}
					else if (!oldStructureId.equals(ns.getId()))
					{
						_list.add(ns);
					}
				}
				catch (JSONException e)
				{
					// A malformed entry is logged and skipped, and the remaining entries are still
					// read.
					LOG.error("unable to parse nest payload");
				}
			}
		}
		else
		{
			showPopupMessage("error getting nest houses");
		}
	}

	public void updateNest()
	{
		// Unlinking needs a stored id; switching off a house that has none simply ends through
		// onTerminate.
		if (_disassociatedHouse)
		{
			if (oldStructureId != null && oldStructureId.length() > 0)
			{
				App.getApi().disassociateNestStructure(_houseId, oldStructureId, onDisassociateHouse);
			}
			else
			{
				onTerminate();
			}
		}
		else if (newStructureId != null && newStructureId.length() > 0 && !newStructureId.equals(oldStructureId))
		{
			App.getApi().associateNestStructure(_houseId, newStructureId, newStructureName, onAssociateHouse);
		}
		else
		{
			onTerminate();
		}
	}

	@KeepName
	public void onDisassociateHouse(Response rsp)
	{
		if (rsp.status == Status.SUCCESS)
		{
			onTerminate();
		}
		else
		{
			showErrorMessage(getString(R.string.PROVISION_error));
			showWaitingMessage(null, false);
		}
	}

	@KeepName
	public void onAssociateHouse(Response rsp)
	{
		if (rsp.status == Status.SUCCESS)
			onTerminate();
		else
		{
			showErrorMessage(getString(R.string.PROVISION_error));
			showWaitingMessage(null, false);
		}
	}

	public Dialog buildNestStructuresDialog()
	{
		// Built on the service's current activity; with both cancel and outside touch turned off,
		// only onItemClick dismisses it in this class.
		Dialog dialog = new Dialog(_service.getCurrentActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View contentView = LayoutInflater.from(this).inflate(R.layout.nest_structure_popup2, null);

		ListView listViewNestStructures = (ListView) contentView.findViewById(R.id.structure_list_view);
		// The adapter wraps the activity's _list itself, so the dialog shows the entries that
		// onGetNestStructures adds later.
		listViewNestStructures.setAdapter(new NestStructureAdapter(this, _list));
		listViewNestStructures.setOnItemClickListener(this);

		dialog.setContentView(contentView);

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		return dialog;
	}

	private class NestStructureAdapter extends ArrayAdapter<NestStructure>
	{
		public ArrayList<NestStructure>	_list;

		public NestStructureAdapter(Context context, ArrayList<NestStructure> list)
		{
			super(context, R.layout.nest_structure_popup, list);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			// reuse the recycled row view if there is one
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.nest_structure_popup, parent, false);
			}

			TextView label = (TextView) convertView.findViewById(R.id.nest_structure_label);
			// Each row's label is the structure's toString text.
			label.setText(getItem(pos).toString());

			return convertView;
		}
	}
}
