/*
 * Shows the bridges found by a scan so the user can pick one, and then opens either the confirm
 * page or, for an open active network, the connecting page. The creator sets bridgeList and
 * activeWiFiCapabilities before the fragment is shown. onCreateView sorts that list in place and
 * wraps it in the adapter, so list positions and adapter positions agree. A row click stores its
 * position and enables Next, and next() reads the chosen item at that position.
 */
package com.bradalia.bridge;

import android.app.Fragment;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.app.R;
import com.bradalia.ui.IToolbar;
import com.bradalia.ui.IToolbarAction;
import com.bradalia.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BridgeSetupSelectFragment extends Fragment implements IToolbarAction {
  private static final LogUtil LOG = LogUtil.getLogger(BridgeSetupSelectFragment.class);

  /**
   * This same list object backs the adapter, so sorting it and reading it by position in getView
   * both act on the rows the user sees.
   */
  public List<ScanResult> bridgeList;
  WifiListAdapter adapter;
  ListView listview;
  /**
   * Position of the clicked row; -1 means no choice yet, and next() then does nothing.
   */
  int selected = -1;
  Menu menu;
  // the active WiFi capabilities to adapt message display and provisionning
  public BridgeSetupScanFragment.WIFI_CAPABILITIES activeWiFiCapabilities;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // Restores the list under the key written by onSaveInstanceState, so a recreated fragment
      // can rebuild its rows.
      bridgeList = savedInstanceState.getParcelableArrayList("bridgeList");
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The list is copied into an ArrayList because putParcelableArrayList accepts only that type,
    // while the field is declared as List.
    outState.putParcelableArrayList("bridgeList", new ArrayList<ScanResult>(bridgeList));
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bridge_setup_select, container, false);
    // Descending by level, so the strongest signal is listed first: -40 dBm sorts before -80 dBm.
    // Levels are small negative numbers, so the subtraction cannot overflow.
    Collections.sort(bridgeList, new Comparator<ScanResult>() {
      @Override public int compare(ScanResult scan1, ScanResult scan2) {
        return scan2.level - scan1.level;
      }
    });
    listview = (ListView) view.findViewById(R.id.listView);
    adapter = new WifiListAdapter();
    listview.setAdapter(adapter);
    // Single choice keeps at most one row checked in the radio-style row layout used by the
    // adapter.
    listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listview.setFocusable(true);
    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
        ((BridgeSetupActivity) getActivity()).getBridgeToolbar().setNextEnabled(true);
        selected = position;
      }
    });

    // Set the toolbar UI.
    BridgeSetupActivity bridgeActivity = (BridgeSetupActivity) getActivity();
    IToolbar toolbar = bridgeActivity.getBridgeToolbar();
    toolbar.setTitle(App.getApp().getString(R.string.BRIDGE_SETUP_action_bar_title));
    toolbar.setNextVisible(true);
    toolbar.setNextEnabled(false); // no item is selected by default.
    toolbar.setPrevVisible(true);
    return view;
  }

  @Override public void onResume() {
    super.onResume();
    adapter.notifyDataSetChanged();
  }

  void next() {
    if (selected != -1) {
      ScanResult scanresult = adapter.getItem(selected);
      LOG.info("The user selected bridge '{}'.  Proceeding to the confirm page.", scanresult.SSID);
      // Any value other than OPEN, including null when the scan did not find the active network's
      // security, leads to the confirm page. Only OPEN skips it and connects straight away with no
      // password.
      if (activeWiFiCapabilities != BridgeSetupScanFragment.WIFI_CAPABILITIES.OPEN ) {
        BridgeSetupConfirmFragment fragment = new BridgeSetupConfirmFragment();
        fragment.bridgeScanResult = scanresult;
        BridgeSetupActivity bridgeActivity = (BridgeSetupActivity) getActivity();
        bridgeActivity.advanceToPage(fragment);
      } else {
        // we have everything to connect
        BridgeConnecting fragment = new BridgeConnecting();
        fragment.password = null;
        fragment.SSID = scanresult.SSID;
        fragment.BSSID = scanresult.BSSID;
        BridgeSetupActivity bridgeActivity = (BridgeSetupActivity) getActivity();
        bridgeActivity.advanceToPage(fragment);
      }
    }
  }

  @Override public void onClickNext(View v) {
    next();
  }

  @Override public void onClickBack(View v) {
    getActivity().onBackPressed();
  }

  private class WifiListAdapter extends ArrayAdapter<ScanResult> {

    public WifiListAdapter() {

      // This constructor takes bridgeList as the adapter's own backing list, so getItem(selected)
      // returns the entry at that position of the sorted list.
      super(BridgeSetupSelectFragment.this.getActivity(),
          android.R.layout.simple_list_item_single_choice, bridgeList);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View v = super.getView(position, convertView, parent);
      ScanResult scanResult = bridgeList.get(position);
      TextView textview = (TextView) v.findViewById(android.R.id.text1);
      // Each row shows only the SSID, which replaces the text the base adapter would otherwise
      // produce from the ScanResult.
      textview.setText(scanResult.SSID);

      return v;
    }
  }
}
