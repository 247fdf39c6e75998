/*
 * The success page of Bridge setup. It shows the lock's name in quotes and the Wi-Fi name kept on
 * the activity, and it hides both toolbar arrows. Pressing OK hands control to the activity, which
 * opens the house screen and closes setup. It must be hosted by BridgeSetupActivity, because it
 * casts its activity to that class and to IAugustLock.
 */
package com.bradalia.bridge;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.app.R;
import com.bradalia.model.AugustLock;
import com.bradalia.ui.IToolbar;
import com.bradalia.util.LogUtil;

public class BridgeSetupCompleteFragment extends Fragment {
    private final static LogUtil LOG = LogUtil.getLogger(BridgeSetupCompleteFragment.class);

    private View.OnClickListener onClickOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.info("The user clicked the 'Ok' button");
            BridgeSetupActivity activity = (BridgeSetupActivity)getActivity();
            activity.navigateToLockScreen();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bridge_setup_complete, container, false);

        AugustLock lock = ((IAugustLock)getActivity()).getAugustLock();
        BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();

        TextView tv = (TextView)view.findViewById(R.id.lock_name);
        tv.setText("\"" + lock.getName() + "\"");

        tv = (TextView)view.findViewById(R.id.wifi_name);
        tv.setText(bridgeSetup.wifiSSID);

        tv = (TextView)view.findViewById(R.id.ok_button);
        tv.setOnClickListener(onClickOkListener);

        IToolbar toolbar = bridgeSetup.getBridgeToolbar();

        toolbar.setTitle(App.getApp().getString(R.string.BRIDGE_SETUP_SUCCESS));

        // With both arrows hidden, the OK button is the only way onward from this page.
        toolbar.setNextVisible(false);
        toolbar.setPrevVisible(false);

        return view;
    }
}
