package com.bradalia.app;

import android.os.Bundle;
import android.view.View;

import com.bradalia.ble.BLEComm;
import com.bradalia.util.LogUtil;

import proguard.annotation.KeepName;

public class BluetoothActivity extends FormActivity {

    private static final LogUtil LOG = LogUtil.getLogger(BluetoothActivity.class);

    /**
     * Static, so it is shared by all instances. It is true from the end of onCreate until
     * onDestroy.
     */
    static boolean g_isShown = false;

    BLEComm.BLEAdapterCallback onBluetoothRestarted = new BLEComm.BLEAdapterCallback(this, "onBluetoothRestarted");

    public static boolean isShown(){
        return g_isShown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are set before super.onCreate, so they are in place when FormActivity's onCreate
        // runs.
        setLayout(R.layout.single_form);
        setActionBarLayout(R.layout.submit_actionbar);

        super.onCreate(savedInstanceState);

        // hide the next button
        View v = findViewById(R.id.next_button);
        v.setVisibility(View.INVISIBLE);

        initFieldsLayout(R.layout.bluetooth_error);
        setTitle(getString(R.string.BLUETOOTH_error));

        init();
        g_isShown = true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        g_isShown = false;
    }

    @Override
    protected void onServiceConnected(){
        super.onServiceConnected();
    }

    public void onClickBluetoothRestart(View v) {
        LOG.debug("User clicked on Bluetooth Restart");
        // restart the adapter
        getService().getLockManager()._bleComm.restartAdapter(onBluetoothRestarted);
        // show a waiting message while we wait for the adapter to restart
        // once it restarts, we clear the waiting message and leave this activity
        showWaitingMessage(getString(R.string.BLUETOOTH_restarting), true);
    }

    public void onClickCancel(View v) {
        finish();
    }

    @KeepName
    public void onBluetoothRestarted(BLEComm.State state) {
        LOG.debug("Bluetooth Restarting...");
        // adapter state changed
        showWaitingMessage(getString(R.string.BLUETOOTH_restarting), false);

        // if the default adapter is "ENABLED", i.e. on, exit this error message
        if(state == BLEComm.State.ENABLED) {
            finish();
            App.getApp().doRestart();
        }
    }

}
