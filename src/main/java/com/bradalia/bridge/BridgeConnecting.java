package com.bradalia.bridge;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.api.SynchronousApi;
import com.bradalia.app.App;
import com.bradalia.app.IConnectListener;
import com.bradalia.app.R;
import com.bradalia.model.AugustBridge;
import com.bradalia.ui.IToolbar;
import com.bradalia.util.Analytics;
import com.bradalia.util.ConnectionUtils;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.net.URL;
import java.util.List;

public class BridgeConnecting extends Fragment
{

    private ProgressBar progressBar;
    private SetupBridgeTask setupBridgeTask;
    private BridgeLocalAPI bridgeLocalAPI;
    private static final LogUtil LOG = LogUtil.getLogger(BridgeConnecting.class);

    public String SSID;
    public String password;
    public String BSSID;


    public enum Step {
        RegisterBridgeWithServer,
        ConnectToBridgeAccessPoint,
        GetBridgeInfo,
        ProvideWiFiCredentialsToBridge,
        ConnectToWiFi,
        VerifyRemoteOperate,
        SetupComplete
    };


    TextView txtStep;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.bridge_setup_connecting, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.connecting_progress_bar);
        progressBar.setMax(Step.values().length);
        progressBar.setProgress(0);

        BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
        IToolbar toolbar = bridgeSetup.getBridgeToolbar();
        toolbar.setNextVisible(false);
        toolbar.setPrevVisible(false);

        txtStep = (TextView) v.findViewById(R.id.connecting_step);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startSetup();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resetTask();
    }

    void startSetup() {
        resetTask();
        setupBridgeTask = new SetupBridgeTask();
        setupBridgeTask.execute(password);
    }

    public void resetTask()
    {
        if (setupBridgeTask != null)
        {
            setupBridgeTask.cancel(true);
        }

    }


    public void finishWithError(int titleId, int messageId)
    {

        LOG.error("Setup failed with error title '{}'", getString(titleId));

        BridgeSetupFailedFragment failedFragment = new BridgeSetupFailedFragment();
        failedFragment.titleId = titleId;
        failedFragment.messageId = messageId;
        BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
        bridgeSetup.advanceToPage(failedFragment);
    }

    Result onError(int titleId, int textId)  {
        return Result.Failed(titleId,textId);
    }

    /**
     * Init UI stuff here
     */

    void initUI()
    {
        progressBar.setVisibility(View.INVISIBLE);
    }

private class SetupBridgeTask extends AsyncTask<String, String, Result>
{
    /*
        Method that runs on the UI thread
     */
    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    /*
        This is where all the hard work happens
     */
    @Override
    protected Result doInBackground(String... params)
    {

        IConnectListener connectationStatusListener = new IConnectListener() {
            @Override
            public void onConnectionStateChanged(NetworkInfo netInfo) {
                String info = netInfo.getExtraInfo();
                boolean isConnected = netInfo.isConnected();
                String message_wifi = App.getApp().getResString(R.string.WIFI);
                if (info != null && info.indexOf("unknown") < 0)
                    message_wifi += " " + info;
                int messageIx = isConnected ? R.string.ISCONNECTED : R.string.ISDISCONNECTED;
                message_wifi += " " + App.getApp().getResString(messageIx);
                if(netInfo.getState() == NetworkInfo.State.CONNECTING)
                    message_wifi += "." + App.getApp().getResString(R.string.NEWCONNECTING);
                publishProgress(message_wifi);
            }
        };


        int myNetworkID = -1;
        WifiManager wifiManager = (WifiManager) App.getApp().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiReenableInfo = wifiManager.getConnectionInfo();
        int oldNetId = wifiReenableInfo.getNetworkId();
        WifiConfiguration wifiReenableConfig = null;
        long OPERATION_STARTED = System.currentTimeMillis();

        //tracks whether setup succeeded; on failure the local wifi is reconnected
        boolean setupSucceeded = false;
        try
        {

            LOG.info("Starting the SetupBridgeTask");
            App.getApp().addConnectionListener(connectationStatusListener);

            // Find the saved configuration of the current local Wi-Fi network
            String wifiPassword = params[0];

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

            for (WifiConfiguration i : list)
            {
                if (i.networkId == oldNetId)
                {
                    wifiReenableConfig = i;
                    break;
                }
            }
            if (wifiReenableConfig == null)
            {
                LOG.error("The local wifi network '{}' isn't saved.  We won't be able to reconnect to it.", wifiReenableInfo.getSSID());
                makeStatRecord(OPERATION_STARTED, false, "Router Wi-Fi not found. SSID:" + wifiReenableInfo.getSSID() + " RSSI:" + wifiReenableInfo.getRssi());
                return onError(R.string.BRIDGE_SETUP_failed_wifi_not_saved_title, R.string.BRIDGE_SETUP_failed_wifi_not_saved_message);
            }

            // (1) Add the Access Point to the Phone as a Wi-Fi Network
            WifiConfiguration wifiConfig = new WifiConfiguration();
            String SSIDVal = SSID;
            wifiConfig.SSID = Data.convertToQuotedString(SSIDVal);
            wifiConfig.BSSID = BSSID;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            for (int numTries = 0; numTries < 3; numTries++)
            {
                myNetworkID = wifiManager.addNetwork(wifiConfig);
                if (myNetworkID != -1)
                {
                    break;
                }
            }

            if (myNetworkID == -1)
            {
                LOG.error("Failed to add bridge access point '{}' as an Android wifi network", wifiConfig.SSID);
                boolean success = ConnectionUtils.connectToWifi(wifiReenableInfo);
                LOG.debug("=========Connection is " + ((success) ? "restored" : " failed to restore") + " after failure to SSID:" + wifiReenableInfo.getSSID());
                makeStatRecord(OPERATION_STARTED, false, "Failed to add Venus access point to the phone. Venus SSID:" + SSIDVal);
                return onError(R.string.BRIDGE_SETUP_failed_to_connnect_to_bridge_title, R.string.BRIDGE_SETUP_failed_to_connnect_to_bridge_message);
            }

            LOG.debug("Registered new network '{}' with id={}", wifiConfig.SSID, myNetworkID);

            wifiConfig.networkId = myNetworkID;

            // (2) Use the Bridge Id (included in the SSID) to make a POST to the server registering the Bridge
            String bridgeid = SSIDVal.substring(SSIDVal.indexOf("-")+1);
            bridgeid = bridgeid.substring(0,bridgeid.indexOf("-"));

            publishProgress(Step.RegisterBridgeWithServer.name());

            String lockId = ((BridgeSetupActivity)getActivity()).getAugustLock().getId();
            AugustBridge bridgeObject = AugustBridge.postBridgeSynchronous(bridgeid, lockId);

            if (bridgeObject == null)
            {
                makeStatRecord(OPERATION_STARTED, false, "Failed to post BrifgeInfo to Server. Venus SSID: " + wifiConfig.SSID);
                return onError(R.string.BRIDGE_SETUP_failed_to_register_bridge_title, R.string.BRIDGE_SETUP_failed_to_register_bridge_message);
            }

            // (3) Connect the Phone to the Bridge AP
            publishProgress(new String[]{Step.ConnectToBridgeAccessPoint.name()});
            if (!ConnectionUtils.connectToWifiNetworkSynchronous(wifiConfig))
            {
                boolean success = ConnectionUtils.connectToWifi(wifiReenableInfo);
                LOG.debug("=========Connection is " + ((success) ? "restored" : " failed to restore") + " after failure. SSID:" + wifiReenableInfo.getSSID());
                NetworkInfo netInfo = App.getApp().getNetworkInfo();
                if (netInfo != null && netInfo.getType() != ConnectivityManager.TYPE_WIFI)
                {
                    makeStatRecord(OPERATION_STARTED, false, "Failed to connect to Venus. Connected to mobile instead. Venus: " + SSIDVal);
                    return onError(R.string.BRIDGE_SETUP_failed_to_connnect_to_bridge_title, R.string.BRIDGE_SETUP_failed_to_connnect_airplane_mode_needed);
                } else
                {
                    makeStatRecord(OPERATION_STARTED, false, "Failed to connect Venus. Venus: " + SSIDVal);
                    return onError(R.string.BRIDGE_SETUP_failed_to_connnect_to_bridge_title, R.string.BRIDGE_SETUP_failed_to_connnect_to_bridge_message);
                }
            }

            // (4) Send the Router Info to the Bridge via a POST
            URL url = new URL(App.getSettings().getEncryptedValue("bridgehost"));
            bridgeLocalAPI = new BridgeLocalAPI(url);

            publishProgress(new String[]{Step.ProvideWiFiCredentialsToBridge.name()});
            if (!bridgeLocalAPI.postWifiInfo(wifiReenableConfig.SSID, wifiPassword))
            {
                makeStatRecord(OPERATION_STARTED, false, "Failed to set Lock Info to Venus: " + SSIDVal);
                return onError(R.string.BRIDGE_SETUP_failed_to_setup_bridge_wifi_title, R.string.BRIDGE_SETUP_failed_to_setup_bridge_wifi_message);
            }

            // (5) Connect back to the current local Wi-Fi Network
            publishProgress(new String[]{Step.ConnectToWiFi.name()});
            if (!ConnectionUtils.connectToWifiNetworkSynchronous(wifiReenableConfig))
            {
                boolean success = ConnectionUtils.connectToWifi(wifiReenableInfo);
                LOG.debug("=========Connection is " + ((success) ? "restored" : " failed to restore") + " after failure. SSID:" + wifiReenableInfo.getSSID());
                makeStatRecord(OPERATION_STARTED, false, "Failed to connect back to router. Venus: " + SSIDVal);
                return onError(R.string.BRIDGE_SETUP_failed_to_reconnect_to_lan_title, R.string.BRIDGE_SETUP_failed_to_reconnect_to_lan_message);
            }

            /*
             *  (6) Now we know that the Bridge was successfully provided with Router info.  Once the Bridge joins the Wi-Fi network, the
             *  status values will be visible to the api
             */
            publishProgress(new String[]{Step.VerifyRemoteOperate.name()});

            // Make a remoteOperation request to verify that Bridge has successfully joined the router.
            final SynchronousApi api = new SynchronousApi();
            int numRemoteStatusAttempts = 5;
            try
            {
                Thread.sleep(30000);//sleep 30 sec
            } catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return onError(R.string.BRIDGE_SETUP_failed_title, R.string.BRIDGE_SETUP_failed_message_generic);
            }

            final MyStatusRequest statusRequest = new MyStatusRequest();
            statusRequest.remoteOperateSuccess = false;
            statusRequest.numRemoteStatusAttempts = numRemoteStatusAttempts;
            statusRequest.startWait = System.currentTimeMillis();

            final Thread thread = Thread.currentThread();
            final Object waitObject = new Object();

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    while (!statusRequest.remoteOperateSuccess && (statusRequest.numRemoteStatusAttempts--) > 0)
                    {

                        try
                        {
                            statusRequest.request = api.sendAndWait("remoteOperate", lockId, AugustApi.RemoteOperation.STATUS);
                        } catch (Throwable ex)
                        {
                            LOG.debug("Remote status call caused exceptionn", ex);
                        }

                        if (statusRequest.request == null || statusRequest.request.isCancelled())
                        {
                            break;
                        }

                        if (statusRequest.request.response.getResponseCode() != -1)
                        {
                            statusRequest.lastHttpStatus = statusRequest.request.response.getResponseCode();
                        }
                        statusRequest.remoteOperateSuccess = statusRequest.request.response.status == AugustApi.Status.SUCCESS;

                        if (!statusRequest.remoteOperateSuccess && statusRequest.numRemoteStatusAttempts > 0)
                        {
                            LOG.debug("Bridge isn't online yet.  Waiting a little before pinging the server again");
                            statusRequest.request.cancelRequest();
                            if (isCancelled())
                            {
                                break;
                            }
                            try
                            {
                                Thread.sleep(10000);
                            } catch (InterruptedException ex)
                            {
                                break;
                            }
                        } else if (statusRequest.numRemoteStatusAttempts <= 0)
                        {
                            LOG.info("Failed to get remote Bridge status after {} attemts", 5);
                            break;
                        }
                    }

                    synchronized (waitObject)
                    {
                        statusRequest.numRemoteStatusAttempts = 0;
                        waitObject.notify();
                    }

                }
            };

            Thread thread1 = new Thread(r);
            thread1.start();

            try
            {
                int timeOut = 60 * 3;//3 minutes

                synchronized (waitObject)
                {
                    if (statusRequest.numRemoteStatusAttempts > 0)
                    {
                        waitObject.wait(timeOut * 1000);
                    }
                }

            } catch (InterruptedException ex)
            {
                LOG.error("===Failed to get the Bridge status in " + (60 * 3) + " secs", ex);
            }

            if (statusRequest.request != null && !statusRequest.request.isCancelled())
            {
                statusRequest.request.cancelRequest();
            }

            // (7) Confirm that remote-Operate worked
            if (!statusRequest.remoteOperateSuccess)
            {
                makeStatRecord(OPERATION_STARTED, false, "Failed to get Venus status. Venus: " + SSIDVal);
                int titleId = R.string.BRIDGE_SETUP_failed_to_get_remote_status_title;
                int messageId = R.string.BRIDGE_SETUP_failed_to_get_remote_status_message;
                if (statusRequest.lastHttpStatus == 422)
                {
                    messageId = R.string.BRIDGE_SETUP_failed_to_get_remote_status_message_422;
                } else if (statusRequest.lastHttpStatus == 500 || statusRequest.lastHttpStatus == 408)
                {
                    messageId = R.string.BRIDGE_SETUP_failed_to_get_remote_status_message_500_408;
                }
                return onError(titleId, messageId);
            }

            makeStatRecord(OPERATION_STARTED, true, "Setup successfull. Venus: " + SSIDVal);
            publishProgress(new String[]{Step.SetupComplete.name()});

            if (BridgeConnecting.this.getActivity() != null && BridgeConnecting.this.getActivity().getIntent() != null)
            {
                ((IAugustLock) BridgeConnecting.this.getActivity()).updateBridgeInfo(null);
            }

            setupSucceeded = true;
            return Result.Success();

        } catch (Throwable exception)
        {
            LOG.error("SetupBridgeTask was failed with exception", exception);
            return onError(R.string.BRIDGE_SETUP_failed_title, R.string.BRIDGE_SETUP_failed_message_generic);
        } finally
        {
            App.getApp().removeConnectListener(connectationStatusListener);
            if (myNetworkID >= 0)
            {
                // Remove the Access Point from the Phone.
                wifiManager.removeNetwork(myNetworkID);
            }
            if (!setupSucceeded)
            {
                // Connect back to the current local Wi-Fi Network
                String ssid = App.getApp().getActiveWifiSSID();
                if (ssid == null || !ssid.equals(wifiReenableInfo.getSSID()))
                {
                    ConnectionUtils.connectToWifiNetworkSynchronous(wifiReenableConfig);
                }
            }

        }
    }

    void makeStatRecord(long startTime, boolean success, String message)
    {
        if (success)
        {
            Analytics.logValueEvent(Analytics.Action.TIME_VENUS_SETUP_SUCCESS, (System.currentTimeMillis() - startTime), message);
        } else
        {
            Analytics.logValueEvent(Analytics.Action.TIME_VENUS_SETUP_FAILED, (System.currentTimeMillis() - startTime), message);
        }
    }

    @Override
    protected void onProgressUpdate(String... vals)
    {
        String val = vals[0];
        if (val != null)
        {
            Step stepType = null;
            try
            {
                stepType = Step.valueOf(val);
            } catch (IllegalArgumentException ex)
            {

            }
            String message;

            if (stepType != null)
            {
                LOG.info("Showing message for step {}-{}", stepType.ordinal(), stepType.name());
                switch (stepType)
                {
                    case ConnectToBridgeAccessPoint:
                        message = getString(R.string.BRIDGE_SETUP_progress_connect_to_bridge_access_point);
                        break;
                    case GetBridgeInfo:
                        message = getString(R.string.BRIDGE_SETUP_progress_get_bridge_info);
                        break;
                    case ConnectToWiFi:
                        message = getString(R.string.BRIDGE_SETUP_progress_connect_to_wifi);
                        break;
                    case RegisterBridgeWithServer:
                        message = getString(R.string.BRIDGE_SETUP_progress_register_bridge);
                        break;
                    case ProvideWiFiCredentialsToBridge:
                        message = getString(R.string.BRIDGE_SETUP_progress_provide_wifi_to_bridge);
                        break;
                    case VerifyRemoteOperate:
                        message = getString(R.string.BRIDGE_SETUP_progress_verify_remote_operate);
                        break;
                    case SetupComplete:
                        message = getString(R.string.BRIDGE_SETUP_progress_setup_complete);
                        break;
                    default:
                        LOG.warn("No progress message is defined for step {}", stepType);
                        message = getString(R.string.BRIDGE_SETUP_progress_unrecognized_step);
                }

                txtStep.setText(String.format("%s", message));
                progressBar.setProgress(stepType.ordinal() + 1); // +1 because of the initial progress of 0 on start
            } else
            {
                LOG.info("Showing wifi status message " + val);

            }

        }
    }

    /*
        Method that runs on the UI thread
     */
    @Override
    protected void onPostExecute(Result result) {
        if(result.success) {
            LOG.info( "Proceeding to the Bridge Setup Complete page");
            BridgeSetupCompleteFragment completeFragment = new BridgeSetupCompleteFragment();
            BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
            bridgeSetup.advanceToPage(completeFragment);
        } else {
            LOG.error("Setup failed with error title '{}'", getString(result.errorTitleId));

            BridgeSetupFailedFragment failedFragment = new BridgeSetupFailedFragment();
            failedFragment.titleId = result.errorTitleId;
            failedFragment.messageId = result.errorMessageId;
            BridgeSetupActivity bridgeSetup = (BridgeSetupActivity)getActivity();
            bridgeSetup.advanceToPage(failedFragment);
        }
    }
}

static class Result {
    boolean success;
    int errorTitleId;
    int errorMessageId;

    public static Result Success() {
        Result result = new Result();
        result.success = true;
        return result;
    }

    public static Result Failed(int errorTitleId, int errorMessageId) {
        Result result = new Result();
        result.success = false;
        result.errorTitleId = errorTitleId;
        result.errorMessageId = errorMessageId;
        return result;
    }
}
class MyStatusRequest
{
    AugustApi.Request request;
    int numRemoteStatusAttempts;
    boolean remoteOperateSuccess;
    long startWait;
    int lastHttpStatus;

    MyStatusRequest()
    {
        request = null;
        numRemoteStatusAttempts = 5;
        remoteOperateSuccess = false;
        lastHttpStatus = -1;
    }
}
}
