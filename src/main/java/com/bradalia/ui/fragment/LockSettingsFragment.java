/*
 * Shows one lock's settings panel and applies changes to it: the name field, the Auto-Unlock and
 * sound switches, firmware and serial text, and entry points for calibration, Wi-Fi, EverLock and
 * factory reset. loadLockSettings fills the views from the lock manager's settings object for
 * lockId and from the Bluetooth link in bluetoothLockComm. Switch changes go back through
 * saveLockSettings, which commits that same object. Server and geofence work is asynchronous and
 * finishes in the callback methods. A rename completes in onUpdateLockComplete, and enabling
 * Auto-Unlock completes when the geofence manager calls confirmAutoUnlock. A factory reset runs
 * onFactoryReset, then onFactoryResetComplete, then onDeleteLockComplete, and ends on the keychain
 * screen.
 */
package com.bradalia.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.app.App;
import com.bradalia.app.AutoUnlockTutorialActivity;
import com.bradalia.app.CalibrationActivity;
import com.bradalia.app.EverlockSettingsActivity;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.KeychainActivity;
import com.bradalia.app.R;
import com.bradalia.bridge.BridgeSetupActivity;
import com.bradalia.bridge.WifiSettingsActivity;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.lock.AugustLockSettings;
import com.bradalia.model.AugustLock;
import com.bradalia.ui.AdvSwitch;
import com.bradalia.ui.CustomLayout;
import com.bradalia.util.Callback;
import com.bradalia.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;

public class LockSettingsFragment extends HouseBaseFragment implements CompoundButton.OnCheckedChangeListener, TextWatcher, Animation.AnimationListener
{
    /**
     * Panel indexes for settingsLayout.applyFlexAnimation; PANEL_MAIN selects the main settings
     * panel when the EverLock panel is closed.
     */
    private static final int PANEL_MAIN = 0;
    private static final int PANEL_EVERLOCK = 1;

    private static final LogUtil LOG = LogUtil.getLogger(LockSettingsFragment.class);

    CustomLayout settingsLayout;
    AdvSwitch useAutoUnlockSwitch;
    AdvSwitch useSoundSwitch;
    TextView firmwareVersionView;
    TextView serialNumberView;
    TextView lockNameView;
    TextView wifiView;
    /**
     * Set from outside the fragment; null means there is no lock connection object, and every
     * switch and sound path checks for that before touching the lock.
     */
    public AugustLockComm bluetoothLockComm;

    Callback onFactoryReset = new Callback (this, "onFactoryReset");
    Callback confirmAutoUnlock = new Callback(this, "confirmAutoUnlock", boolean.class);
    AugustApi.ApiCallback onFactoryResetComplete = new AugustApi.ApiCallback(this, "onFactoryResetComplete");
    AugustApi.ApiCallback onDeleteLockComplete = new AugustApi.ApiCallback(this, "onDeleteLockComplete");
    /**
     * Shared across rename requests; onUpdateLockName stores a data map on it before each request,
     * and the completion reads the "close" entry back.
     */
    AugustApi.ApiCallback onUpdateLockComplete = new AugustApi.ApiCallback(this,"onUpdateLockComplete");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here because a fragment hands its root back for the framework to attach.
        View root = inflater.inflate(R.layout.lock_settings, container, false);

        settingsLayout = (CustomLayout) root.findViewById(R.id.settings_panel_layout);
        useAutoUnlockSwitch = (AdvSwitch) root.findViewById(R.id.useAutoUnlock);
        // The fragment listens to both switches, and onCheckedChanged tells them apart by view id.
        useAutoUnlockSwitch.setOnCheckedChangeListener(this);
        useSoundSwitch = (AdvSwitch) root.findViewById(R.id.useSound);
        useSoundSwitch.setOnCheckedChangeListener(this);
        lockNameView = (TextView) root.findViewById(R.id.lockName_field);
        firmwareVersionView = (TextView) root.findViewById(R.id.firmware_version);
        serialNumberView = (TextView) root.findViewById(R.id.lock_serial_number);

        ImageButton closeButton = (ImageButton) root.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickSettingsClose(v);
            }
        });

        TextView everlockText = (TextView)root.findViewById(R.id.everlock);
        everlockText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickShowEverlockSettings(v);
            }
        });

        Button geofenceButton = (Button) root.findViewById(R.id.autounlockTrigger);
        geofenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
              onClickTriggerGeofence(v);
            }
        });

        Button showLogButton = (Button) root.findViewById(R.id.autounlockSendLogs);
        showLogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getHouseActivity().onClickSendAutoUnlockLogs(v);
            }
        });

        View calibrateView = root.findViewById(R.id.calibrate);
        calibrateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickCalibrate(v);
            }
        });

        wifiView = (TextView) root.findViewById(R.id.wifi_settings_label);
        wifiView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickWiFiSettings(v);
            }
        });

        View factoryResetView = root.findViewById(R.id.factory_reset);
        factoryResetView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickFactoryReset(v);
            }
        });

        View unlockUI = root.findViewById(R.id.autounlockSettings);
        // The flag is a Boolean that may be null, and null counts as off, so the Auto-Unlock
        // section stays GONE unless the session model returns true.
        Boolean isActive = App.getApp().getVisibleSessionModel().getIsAutoUnlockEnabled();
        int visibility = View.GONE;
        if (isActive != null && isActive)
        {
            visibility = View.VISIBLE;
        }
        unlockUI.setVisibility(visibility);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Defaults to the "add Wi-Fi" label and switches to the Wi-Fi settings label only when the
        // lock is known and already has a bridge id; this runs on every resume so the label
        // catches up after bridge setup.
        int resID = R.string.LOCK_SETTINGS_wifi_add;
        if(lockId != null && AugustLock.find(lockId) != null && AugustLock.find(lockId).bridgeId() != null)
            resID = R.string.LOCK_SETTINGS_wifi_settings;
        wifiView.setText(App.getApp().getString(resID));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each text edit stores the switch value and MAC address; the lock name is not saved here,
        // since it goes to the server through onUpdateLockName.
        saveLockSettings();
    }

    public void onClickSettingsClose(View v)
    {
        // Closing always asks to close afterwards, so the panel closes after a successful rename,
        // or at once when the name is unchanged.
        onUpdateLockName(true);
    }

    public void onUpdateLockName(boolean bClose)
    {
        String fieldValue = lockNameView.getText().toString();
        // Requires the lock to still be found and to have a name, since the result is dereferenced
        // directly.
        String oldName = AugustLock.find(lockId).getName();
        LOG.info("Updating lock name. old_name = '{}' new name = '{}'", oldName, fieldValue);

        // Only need to update the name if has actually changed
        if (!oldName.equals(fieldValue))
        {
            // The close flag rides on the callback object and comes back in onUpdateLockComplete
            // through Callback.getCurrentCallback().
            Map<String,Object> data = new HashMap<String,Object>();
            data.put("close", bClose);
            onUpdateLockComplete.setData(data);

            App.getApi().updateLock(lockId, fieldValue, onUpdateLockComplete);
        }
        else
            getHouseActivity().onUpdateSettingsClose();
    }

    @KeepName
    public void onUpdateLockComplete(AugustApi.Response response)
    {
        // Clears the waiting message before checking the outcome, so it goes away on both success
        // and failure.
        getHouseActivity().runUIMethod(getHouseActivity().showWaitingMessage, null, false);

        Map<String, Object> data = Callback.getCurrentCallback().getData();
        // Unboxes the flag set in onUpdateLockName; a data map without "close" would fail here.
        boolean bClose = (Boolean) data.get("close");

        if (response.status == AugustApi.Status.SUCCESS)
        {
            getHouseActivity().showPopupMessage(getString(R.string.LOCK_UPDATE_success));

            // On failure the panel stays open with an error, so the edited name remains in the
            // field.
            if (bClose)
                getHouseActivity().onUpdateSettingsClose();
        }
        else
            getHouseActivity().runUIMethod(getHouseActivity().showErrorMessage, getString(R.string.LOCK_UPDATE_error));
    }

    @KeepName
    public void onFactoryReset()
    {
        getHouseActivity().showWaitingMessage(getString(R.string.FACTORY_RESET_waiting), true);
        // The reset is a server-side lock deletion; the locally stored settings are removed only
        // later, in onDeleteLockComplete.
        App.getApi().deleteLock(lockId, onFactoryResetComplete);
    }

    @KeepName
    public void onFactoryResetComplete(AugustApi.Response rsp)
    {
        // On success the flow always reaches onDeleteLockComplete, either as the house deletion
        // callback or through a direct call with a null response; one or zero entries for the
        // house means this was its last lock.
        if (rsp.status == AugustApi.Status.SUCCESS)
        {
            // Now check if last lock in house - if so, delete that too
            if(getService().getUserLocksByHouseId(houseId).size() <= 1)
                App.getApi().deleteHouse(houseId, onDeleteLockComplete);
            else
                onDeleteLockComplete(null);
        }
        else
        {
            // On failure the waiting message is hidden and an alert shown; local settings and the
            // current screen are left as they were.
            getHouseActivity().showWaitingMessage(null, false);
            getHouseActivity().showAlertDialog(getString(R.string.FACTORY_RESET_failure_title), getString(R.string.FACTORY_RESET_failure_message));
        }
    }

    @KeepName
    public void onDeleteLockComplete(AugustApi.Response rsp)
    {
        // The response is not read, so a null response or a failed house deletion still clears the
        // local settings and finishes the reset.
        getService().getLockManager().deleteLockSettings(lockId);

        getHouseActivity().showWaitingMessage(null, false);
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("AlertTitle", getString(R.string.FACTORY_RESET_success_title));
        params.put("AlertMessage", getString(R.string.FACTORY_RESET_success_message));
        params.put("KEYCHAIN_REFRESH", true);
        // Clears the activity stack, so Back cannot return to screens of the deleted lock; the
        // extra params carry the success alert and a keychain refresh request.
        getHouseActivity().callActivityAndClearStackWithParams(KeychainActivity.class, params);
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked)
    {
        // Only AdvSwitch views are handled, so any other button reaching this listener is ignored
        // and nothing is saved.
        if (v instanceof AdvSwitch)
        {
            AdvSwitch switchView = (AdvSwitch) v;

            if (v.getId() == R.id.useAutoUnlock)
            {
                LOG.info("User clicked AutoUnlock switch.  isChecked={}", isChecked);

                // Check to see if this is the first time the user has clicked Auto-Unlock -
                // If it is, show a tutorial and disable the control
                boolean tutorialShown = App.getSettings().getStoredBooleanValue("TUTORIAL_auto_unlock", false);
                // The tutorial replaces the first attempt to turn Auto-Unlock on while a lock
                // connection exists. The switch is reset to off and the method returns before
                // saveLockSettings, so the stored setting stays unchanged.
                if (!tutorialShown && isChecked && bluetoothLockComm != null)
                {
                    switchView.setValue(false);
                    LOG.info("This is the first time the user has accessed Auto-Unlock.  Showing tutorial");
                    getHouseActivity().callActivityForResult(AutoUnlockTutorialActivity.class, HouseActivity.AUTO_UNLOCK_RESULT);
                    return;
                }

                // Starts or removes the geofence and updates whether the switch can be used.
                handleAutoUnlockSetting(switchView);
            }
            else if (v.getId() == R.id.useSound)
            {
                LOG.info("User clicked Sound switch.  isChecked={}", isChecked);
                // The sound setting is sent only over a secure connection. Otherwise an alert
                // appears, but only while the settings pane is current, so a change made while
                // another pane shows raises no dialog.
                if (bluetoothLockComm != null && bluetoothLockComm.isConnectedSecurely())
                {
                    bluetoothLockComm.setAudioEnabled(isChecked);

                }
                else
                {
                    HouseActivity activity = getHouseActivity();
                    if (activity != null)
                    {
                        HouseActivity.Pane currPane = activity.getCurrPane();
                        if (currPane == HouseActivity.Pane.SETTINGS)
                            activity.showAlertDialog(getString(R.string.LOCK_SETTINGS_sound), getString(R.string.LOCK_out_of_range));
                    }
                }
            }

            // Runs for both switches, but persists only the Auto-Unlock value and MAC address; the
            // sound setting lives on the lock and is not stored in the settings object.
            saveLockSettings();
        }
    }

    public void onClickCalibrate(View v)
    {
        Map<String,Object> m = new HashMap<String, Object>();
        m.put("LOCK_ID", lockId);
        getHouseActivity().callActivityWithParams(CalibrationActivity.class,false,m);
    }

    public void onClickWiFiSettings(View v)
    {
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("LOCK_ID", lockId);

        // Chooses the route in order: an existing bridge opens Wi-Fi settings; otherwise a
        // connected Bluetooth device opens bridge setup; otherwise an error dialog. The lock must
        // be found here.
        if(AugustLock.find(lockId).bridgeId() != null)
            getHouseActivity().callActivityWithParams(WifiSettingsActivity.class, false, map);
        else if(App.getApp().getService().getLockManager().get_bleComm().findBLEDDeviceByLockId(lockId) != null &&
                App.getApp().getService().getLockManager().get_bleComm().findBLEDDeviceByLockId(lockId).isConnected())
            getHouseActivity().callActivityWithParams(BridgeSetupActivity.class, false, map);
        else
        {
            // Showing a dialog after the activity window is gone throws BadTokenException, which
            // is logged instead of crashing the click.
            try
            {
                String title = App.getApp().getString(R.string.WIFI_SETTINGS_error_title);
                String message = App.getApp().getString(R.string.WIFI_SETTINGS_error_message);

                LOG.info("Showing Alert Dialog '{}'", title);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
            catch (WindowManager.BadTokenException e)
            {
                LOG.warn("Error while showing alert message", e);
            }
        }

    }

    public void onClickFactoryReset(View v)
    {
        LOG.info("User clicked the 'Factory Reset' button");

        // Remove any open dialog before asking for confirmation
        getHouseActivity().onDismissDialog();
        // The reset button runs the onFactoryReset callback, and cancel uses the activity's own
        // dismiss callback.
        getHouseActivity().showConfirmationMessage(getString(R.string.FACTORY_RESET_title), getString(R.string.FACTORY_RESET_text), true,
                getString(R.string.FACTORY_RESET_reset), onFactoryReset, getString(R.string.CANCEL), getHouseActivity().onDismissDialog);
    }

    public void onClickShowEverlockSettings(View v)
    {
        LOG.info("User clicked the 'EverLock' button");

        // EverLock settings need a connected Bluetooth device for this lock; before launching, the
        // activity is told not to disconnect.
        if(App.getApp().getService().getLockManager().get_bleComm().findBLEDDeviceByLockId(lockId) != null &&
                App.getApp().getService().getLockManager().get_bleComm().findBLEDDeviceByLockId(lockId).isConnected())
        {
            getHouseActivity().setDontDisconnect(true);
            Map<String,Object> m = new HashMap<String, Object>();
            m.put("LOCK_ID", lockId);
            getHouseActivity().callActivityWithParams(EverlockSettingsActivity.class, false,m);
        }
        else
        {
            try
            {
                String title = App.getApp().getString(R.string.EVERLOCK_SETTINGS_error_title);
                String message = App.getApp().getString(R.string.EVERLOCK_SETTINGS_error_message);

                LOG.info("Showing Alert Dialog '{}'", title);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
            catch (WindowManager.BadTokenException e)
            {
                LOG.warn("Error while showing alert message", e);
            }
        }
    }

    public void onClickHideEverlockSettings(View v)
    {
        LOG.info("User clicked the 'EverLock Settings' back button");

        // Content stays disabled during the panel animation; onAnimationEnd re-enables it because
        // this fragment is the animation listener.
        getHouseActivity().enableContent(false);

        Animation transition = settingsLayout.applyFlexAnimation(PANEL_MAIN, this);
        settingsLayout.startAnimation(transition);

        getHouseActivity().updatePane(HouseActivity.Pane.SETTINGS);
    }

    @KeepName
    public void confirmAutoUnlock(boolean enabled)
    {
        // Hides the spinner shown by setGeofence, whatever the result.
        getHouseActivity().showWaitingMessage(null, false);
        if (enabled)
        {
            // The switch turns on only after the geofence manager confirms, and the value is then
            // persisted.
            useAutoUnlockSwitch.setValue(true);
            saveLockSettings();
        }
        else
        {
            LOG.warn("Error enabling auto-unlock");
            getHouseActivity().showErrorMessage(getString(R.string.AUTO_UNLOCK_enable_error));
        }
    }

    public void handleAutoUnlockSetting(AdvSwitch switchView)
    {
        // With no lock connection nothing is created or removed; only the switch's enabled state
        // is updated below.
        if (bluetoothLockComm != null)
        {
            // Turning on: create the geofence and wait for confirmation; turning off: remove it
            if (switchView.getValue())
            {
                // The switch goes back to off until confirmAutoUnlock(true) turns it on. The
                // saveLockSettings call that follows in onCheckedChanged therefore stores off
                // while the geofence request is pending or if it fails.
                switchView.setValue(false);
                setGeofence(bluetoothLockComm);
            }
            else if (AugustLock.find(lockId) != null)
                getService().getGeofenceManager().destroyGeofence(lockId);
        }

        // Disable the Auto-Unlock switch if we're not ready for Auto-Unlock
        switchView.setEnabled(switchView.getValue() || bluetoothLockComm != null && bluetoothLockComm.isAvailable());
    }

    public void loadLockSettings()
    {
        // Does nothing when the lock is unknown or the service is not available yet.
        if(AugustLock.find(lockId) != null && getService() != null)
        {
            AugustLockSettings lockSettings = getService().getLockManager().getLockSettings(lockId);

            useAutoUnlockSwitch.setValue(lockSettings.useAutoUnlock);

            lockNameView.setText(AugustLock.find(lockId).getName());

            // Enable switches if we have a valid lock comm to work with
            boolean bAutoUnlockEnabled = bluetoothLockComm != null && bluetoothLockComm.isConnectedSecurely() || useAutoUnlockSwitch.getValue();
            // The switch stays usable while it is on, even without a secure connection, so
            // Auto-Unlock can always be turned off.
            useAutoUnlockSwitch.setEnabled(bAutoUnlockEnabled);

            boolean bSoundControlEnabled = bluetoothLockComm != null && bluetoothLockComm.isConnectedSecurely();
            // The sound switch shows on only when the lock reports TRUE; any other BooleanParam
            // value, or no connection, shows off.
            boolean bSoundOnOff = bluetoothLockComm != null && bluetoothLockComm.getAudioEnabled() == AugustLockComm.BooleanParam.TRUE;
            useSoundSwitch.setEnabled(bSoundControlEnabled);
            useSoundSwitch.setValue(bSoundOnOff);

            String firmwareVersion = "";
            if (lockSettings != null && lockSettings.firmwareVersion != null)
            {
                // Joins three version parts with dashes. For example, main "5.1", ARM null and BLE
                // "3" give "5.1-undefined-3"; with no main version the string stays empty.
                firmwareVersion = lockSettings.firmwareVersion + "-" +
                        (lockSettings.armFirmwareVerion != null ? lockSettings.armFirmwareVerion : "undefined") +
                        "-" + (lockSettings.firmwareBLEVersion != null ? lockSettings.firmwareBLEVersion : "");
            }

            // If the lock is being updated, show the installing message instead of the version
            if (bluetoothLockComm != null && bluetoothLockComm.getOTAProcess() != null && bluetoothLockComm.getOTAProcess().isOTAFinalizing())
            {
                firmwareVersionView.setText(R.string.OTA_INSTALLING_FIRMWARE);
            }
            else if (firmwareVersion != null)
            {
                // firmwareVersion is never null at this point, so whenever no update is finalizing
                // the formatted version is shown, with an empty version if none is stored.
                firmwareVersionView.setText(String.format(getString(R.string.LOCK_SETTINGS_firmware_version), firmwareVersion));
            }

            // Display lock serial number if available
            String serialNumber = (String)AugustLock.find(lockId).get("SerialNumber");
            // The serial row is hidden when the lock has no "SerialNumber" value.
            serialNumberView.setVisibility(serialNumber == null ? View.GONE : View.VISIBLE);
            serialNumberView.setText(serialNumber);
        }
    }

    public void saveLockSettings()
    {
        // Only the Auto-Unlock flag and MAC address are written; commitLockSettings persists the
        // changed settings object for lockId.
        if(AugustLock.find(lockId) != null)
        {
            // Get the settings object and set its values
            AugustLockSettings lockSettings = getService().getLockManager().getLockSettings(lockId);
            lockSettings.useAutoUnlock = useAutoUnlockSwitch.getValue();

            if(bluetoothLockComm != null)
                lockSettings.macAddress = bluetoothLockComm.getAddress();

            getService().getLockManager().commitLockSettings(lockId);
        }
    }

    public void setGeofence(AugustLockComm lock)
    {
        // A false return means the geofence request could not start, and the error is shown at
        // once; on true, confirmAutoUnlock reports the final result later.
        if (getService().getGeofenceManager().createGeofence(lock.getName(), confirmAutoUnlock))
        {
            // Display the waiting spinner
            String title = getString(R.string.HOUSE_SETTINGS_auto_unlock_enable);
            getHouseActivity().showWaitingMessage(title, true);
        }
        else
        {
            LOG.warn("Error enabling auto-unlock");
            getHouseActivity().showErrorMessage(getString(R.string.AUTO_UNLOCK_enable_error));
        }
    }

    public void onClickTriggerGeofence(View v)
    {
        // Sends a simulated geofence entry for this lock, a manual trigger for testing
        // Auto-Unlock.
        getService().getGeofenceManager().testGeofenceEnter(lockId);
        LOG.info("User clicked triggerGeofence for lock {}", lockId);
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Ends the disabled period started in onClickHideEverlockSettings.
        getHouseActivity().enableContent(true);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

}
