/*
 * Asks for the Wi-Fi password and starts the connect step. Whoever creates this page must set
 * bridgeScanResult before it is shown, because Next copies its SSID and BSSID, along with the
 * typed password, into a new BridgeConnecting page. advanceToPage then pushes that page onto the
 * back stack. An empty password shows an alert instead of advancing, and Back is passed to the
 * activity's usual back handling.
 */
package com.bradalia.bridge;

import android.app.Fragment;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.app.R;
import com.bradalia.ui.IToolbar;
import com.bradalia.ui.IToolbarAction;
import com.bradalia.util.LogUtil;

public class BridgeSetupConfirmFragment extends Fragment implements IToolbarAction {
    private final static LogUtil LOG = LogUtil.getLogger(BridgeSetupConfirmFragment.class);

    /**
     * The label on screen comes from the activity's wifiSSID, but the SSID and BSSID passed on to
     * the connect step come from this scan result.
     */
    public ScanResult bridgeScanResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bridge_setup_confirm, container, false);

        BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();

        TextView tv = (TextView)view.findViewById(R.id.wifi_name);
        tv.setText(bridgeSetup.wifiSSID);

        IToolbar toolbar = bridgeSetup.getBridgeToolbar();

        toolbar.setTitle(App.getApp().getString(R.string.BRIDGE_SETUP_action_bar_title));

        // Next is visible and enabled from the start, because the empty-password check happens on
        // click rather than while typing.
        toolbar.setNextVisible(true);
        toolbar.setNextEnabled(true);
        toolbar.setPrevVisible(true);

        return view;
    }

    @Override
    public void onClickNext(View v) {
        LOG.info("The user clicked the 'Next' button");

        EditText editText = (EditText)getView().findViewById(R.id.password);
        String password = editText.getText().toString();
        // An empty field stops the wizard here, with an alert whose message includes the
        // activity's wifiSSID.
        if (password.length() == 0) {
            String wifiSSID = ((BridgeSetupActivity)getActivity()).wifiSSID;
            BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
            bridgeSetup.showAlertDialog(App.getApp().getString(R.string.BRIDGE_SETUP_password_empty_title),
                    App.getApp().getString(R.string.BRIDGE_SETUP_password_empty_message, wifiSSID));
        } else {
            BridgeConnecting connectingFragment = new BridgeConnecting();
            connectingFragment.password = password;
            connectingFragment.SSID = bridgeScanResult.SSID;
            connectingFragment.BSSID = bridgeScanResult.BSSID;
            BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
            bridgeSetup.advanceToPage(connectingFragment);
        }
    }

    @Override
    public void onClickBack(View v) {
        getActivity().onBackPressed();
    }
}
