/*
 * Shows a lock firmware update over Bluetooth as a text line and a progress bar. updateProgress
 * reads the update counters and OTA process from bluetoothLockComm and the lock's stored settings.
 * It then hides the panel or shows the current step and percentage. While the panel shows, the
 * window keeps the screen on, and hiding it clears that flag again. For non-owners the update is
 * ended, and a finished update raises a one-time alert with the new firmware string.
 */
package com.bradalia.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradalia.app.App;
import com.bradalia.app.HouseActivity;
import com.bradalia.app.R;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.lock.AugustLockSettings;
import com.bradalia.util.LogUtil;

public class OTAFragment extends HouseBaseFragment
{
    private static final LogUtil LOG = LogUtil.getLogger(OTAFragment.class);
    View updateView = null;
    ProgressBar updateProgressBar = null;
    TextView updateTextView = null;
    ImageView updateInfo = null;
    /**
     * Makes the update dialog appear automatically only once per fragment instance; the info icon
     * can still show it again at any time.
     */
    boolean updateDialogShown = false;

    public AugustLockComm bluetoothLockComm = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = updateView = inflater.inflate(R.layout.ota_progress,null);
        updateProgressBar = (ProgressBar) root.findViewById(R.id.update_progressbar);
        updateTextView = (TextView) root.findViewById(R.id.update_textview);

        (updateInfo = (ImageView) root.findViewById(R.id.update_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateDialog();
            }
        });

        return root;
    }

    /**
     * Posts to the main looper so it can be called from any thread; the activity may be gone by
     * the time the post runs, hence the null check.
     */
    void clearFlags(){
        //make sure we run this on the UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HouseActivity activity = getHouseActivity();
                if(null != activity) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Same main-thread posting as clearFlags, but keeps the screen on during the update.
     */
    void addFlags(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HouseActivity activity = getHouseActivity();
                if(null != activity) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public void updateProgress(){

        // Null when the service, lock manager or lockId is missing, which sends the method to the
        // hide branch below.
        AugustLockSettings lockSettings = (getService() != null && getService().getLockManager() != null) ?
                ((lockId != null) ? getService().getLockManager().getLockSettings(lockId) : null) : null;
        HouseActivity activity = getHouseActivity();

        if (bluetoothLockComm != null && bluetoothLockComm.getOTAProcess() != null && activity != null && lockSettings != null){

            // Only the owner may update; for anyone else the panel hides and the running update is
            // ended.
            if (!activity.isCurrentUserOwner()){
                updateView.setVisibility(View.GONE);
                clearFlags();
                // Kill the update
                if (bluetoothLockComm.getOTAProcess() != null)
                    bluetoothLockComm.getOTAProcess().endOTA();
                return;
            }
            // Done once installed reaches needed; for example, 2 needed and 2 installed hides the
            // panel and checks for the completion alert.
            if (bluetoothLockComm.numUpdatesNeeded <= bluetoothLockComm.numUpdatesInstalled){
                updateView.setVisibility(View.GONE);
                clearFlags();

                // Lock firmware has been updated
                String fullFirmwareString = "";
                if (lockSettings != null){
                    String armFirmwareVersion = lockSettings.armFirmwareVerion;
                    String firmwareBLEVersion = lockSettings.firmwareBLEVersion;
                    String firmwareVersion = lockSettings.firmwareVersion;
                    if (armFirmwareVersion == null || lockSettings.armFirmwareVerion.length() == 0)
                        armFirmwareVersion = "undefined";

                    // The full string needs non-empty main and BLE versions; a blank ARM version
                    // becomes "undefined".
                    if (firmwareVersion != null && firmwareVersion.length() > 0 && firmwareBLEVersion != null && firmwareBLEVersion.length() > 0)
                        fullFirmwareString = firmwareVersion + "-" + armFirmwareVersion + "-" + firmwareBLEVersion;
                }

                // The flag is cleared and committed after the alert, so it shows once. For a "ti"
                // chip update the alert is skipped and the flag stays set.
                if (lockSettings.shouldAlertUpdated && fullFirmwareString.length() > 0) {
                    // We don't want to show alerts for TI update
                    if (bluetoothLockComm.getOTAProcess() == null || !bluetoothLockComm.getOTAProcess()._chip.equalsIgnoreCase("ti")) {
                        String title = activity.getString(R.string.OTA_TRANSFER_TITLE);
                        String message = activity.getString(R.string.OTA_TRANSFER_MESSAGE_COMPLETE, fullFirmwareString);
                        activity.showAlertDialog(title, message);
                        lockSettings.shouldAlertUpdated = false;
                        getService().getLockManager().commitLockSettings(lockId);
                    }
                }
                return;
            }
            addFlags();
            // Show Dialog
            if (!updateDialogShown){
                showUpdateDialog();
                updateDialogShown = true;
            }

            // The step shown is one-based. For example, 0 installed of 2 needed reads as step 1 of
            // 2.
            String updateProgessText = App.getApp().getString(R.string.OTA_PROGRESS_TEXT,
                    bluetoothLockComm.numUpdatesInstalled+1, bluetoothLockComm.numUpdatesNeeded);

            // Restart messages replace the step text; if both restarts are flagged, the app
            // restart text wins because it is set last.
            if (bluetoothLockComm.getOTAProcess().isRestartingBluetooth)
                updateProgessText = App.getApp().getString(R.string.BLUETOOTH_restarting);

            if (bluetoothLockComm.getOTAProcess().isRestartingApp)
                updateProgessText = App.getApp().getString(R.string.RESTART_APP);

            updateTextView.setText(updateProgessText);
            updateView.setVisibility(View.VISIBLE);

            // Update progress
            int progress = bluetoothLockComm.getOTAProcess().getOTAProgress();
            LOG.debug("OTA update.Message:{} Progress:{}", updateProgessText, progress);
            // The bar takes the OTA process's own progress value unchanged.
            updateProgressBar.setProgress(progress);
        }
        else{
            updateView.setVisibility(View.GONE);
            clearFlags();
        }
    }

    /**
     * Requires an attached activity; updateProgress checks for it first, but the info icon click
     * does not.
     */
    public void showUpdateDialog(){
        HouseActivity activity = getHouseActivity();
        String titleText = activity.getString(R.string.OTA_TITLE);
        String messageText = activity.getString(R.string.OTA_MESSAGE);

        activity.showAlertDialog(titleText, messageText);
    }

}
