/*
 * The failure page of Bridge setup. It shows the string resource named by messageId under a fixed
 * failure title, hides the toolbar arrows, and on OK returns to the house screen through the
 * activity. Whoever creates this page sets messageId before showing it, and onSaveInstanceState
 * stores it so that a recreated fragment shows the same message.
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
import com.bradalia.ui.IToolbar;
import com.bradalia.util.LogUtil;

public class BridgeSetupFailedFragment extends Fragment {
    private final static LogUtil LOG = LogUtil.getLogger(BridgeSetupFailedFragment.class);

    /**
     * Must hold a real string resource id before the view is created, because setText with an int
     * looks up a resource and an id of 0 throws.
     */
    public int messageId;
    public int titleId;

    private View.OnClickListener onClickOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.info("The user clicked the 'Ok' button");
            BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
            bridgeSetup.navigateToLockScreen();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bridge_setup_failed, container, false);

        // After the system recreates the fragment with its no-argument constructor, this field
        // would be 0, so the saved value takes its place.
        if (savedInstanceState != null) {
            messageId = savedInstanceState.getInt("messageId", messageId);
        }

        TextView tv = (TextView)view.findViewById(R.id.message);
        tv.setText(messageId);

        tv = (TextView)view.findViewById(R.id.ok_button);
        tv.setOnClickListener(onClickOkListener);

        BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
        IToolbar toolbar = bridgeSetup.getBridgeToolbar();

        toolbar.setTitle(App.getApp().getString(R.string.BRIDGE_SETUP_FAILED));

        toolbar.setNextVisible(false);
        toolbar.setPrevVisible(false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "messageId" key that onCreateView reads back.
        outState.putInt("messageId", messageId);
    }

}
