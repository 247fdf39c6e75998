package com.bradalia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bradalia.api.AugustApi;
import com.bradalia.lock.AugustLockComm;
import com.bradalia.lock.AugustLockManager;
import com.bradalia.lock.AugustLockSettings;
import com.bradalia.model.AugustGuest;
import com.bradalia.util.Contants;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.KeepName;

/**
 * This activity shows information about the system and includes settings to control
 * the behavior of the application.
 *
 * It contains the following Intent input parameters:
 *   REASON : The reason why this Activity is being launched.
 *            If null, or DEBUG then all the debug settings are shown
 *            If CUSTOMER_SUPPORT then only a limited subset of features are presented
 */
public class DebugSettingsActivity extends FormActivity
{
    private static final LogUtil LOG = LogUtil.getLogger ( DebugSettingsActivity.class);

    /**
     * Extra key for a serialized Reason. onCreate casts it to Reason, and a missing key gives
     * null.
     */
    public static final String INTENT_PARAM_REASON = "REASON";
    /**
     * Settings key whose encrypted value becomes the second argument of getZippedLogs, but only in
     * customer support mode.
     */
    public static final String LOG_DATA_KEY = "com.bradalia.api.logDataKey";

    private static final String URL_BURC       = "https://dev.vendor.example:443";
    private static final String URL_PRODUCTION = "https://api.vendor.example:443";
    private static final String URL_QA         = "https://qa.vendor.example:443";
    private static final String URL_STAGING = "https://staging.vendor.example:443";
    private static final String URL_VENUS = "https://venus.vendor.example:443";
    /**
     * Not a server. Picking this entry opens a dialog, and the typed URL is appended to the list
     * and selected in its place.
     */
    private static final String URL_OTHER = "Other";

    /**
     * Lets the user choose which server to talk to
     */
    private Spinner _serverSpinner;

    /**
     * The types of server we choose from
     */
    private final List<CharSequence> _serverUrls = new ArrayList<CharSequence>();

    // when the user selects "OTHER" this input field lets them enter an exact URL
    private EditText _serverUrlInput;

    private com.bradalia.util.Callback onGotServerVersion = new AugustApi.ApiCallback(this,"onGotServerVersion");
    private String _serverVersion = "unknown";

    /**
     * enumerates the possibilities for the reason why this activity was launched.
     */
    enum Reason {DEBUG, CUSTOMER_SUPPORT}

    /**
     * Stays DEBUG when the activity starts without extras.
     */
    Reason _reason = Reason.DEBUG;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setLayout(R.layout.single_form);
        setActionBarLayout(R.layout.single_actionbar);

        super.onCreate(savedInstanceState);

        // A null result is treated like DEBUG everywhere below, because every check only compares
        // against CUSTOMER_SUPPORT.
        if ( hasIntents())  _reason = (Reason) getIntent().getExtras().getSerializable(INTENT_PARAM_REASON);

        Reason reason = _reason;
        setTitle(getString(reason==Reason.CUSTOMER_SUPPORT ? R.string.DEBUG_customer_support_title: R.string.DEBUG));

        // populate the fields based on the persisted layout
        initFieldsLayout(R.layout.debug_settings);

        // hide the "Next" button, it's not needed here
        findViewById(R.id.next_button).setVisibility(View.INVISIBLE);

        // show what the current values are
        DebugSettings settings = App.getSettings().loadDebugSettings();
        ((Switch) findViewById(R.id.enableLockSelection)).setChecked(settings.enableLockSelection);
        ((Switch) findViewById(R.id.downgradeFirmware)).setChecked(settings.downgradeFirmware);
        ((Switch) findViewById(R.id.showPopupOnError)).setChecked(settings.showPopupOnError);
        ((Switch) findViewById(R.id.forceOfflineMode)).setChecked(settings.forceOfflineMode);
        ((Switch) findViewById(R.id.enableAutoUnlockNotifications)).setChecked(settings.enableAutoUnlockNotifications);
        ((Switch) findViewById(R.id.enableAutoUnlockDebug)).setChecked(settings.enableAutoUnlockDebug);
        ((EditText) findViewById(R.id.expirationWarningDurationEditText))
                .setText(Long.toString(TimeUnit.MILLISECONDS.toMinutes(settings.expirationWarningDuration)));
        // the Spinner field is a bit quirky so populate separately
        _serverUrls.add(URL_PRODUCTION);
        _serverUrls.add(URL_STAGING);
        _serverUrls.add(URL_BURC);
        _serverUrls.add("https://qa.vendor.example:443");
        // Production stays at index 0 because the Cancel handler of the Other dialog selects index
        // 0. Custom URLs always go after URL_OTHER.
        _serverUrls.add(URL_OTHER);

        _serverSpinner = (Spinner)findViewById(R.id.serverSpinner);

        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence> (this,
                   android.R.layout.simple_spinner_item, _serverUrls);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _serverSpinner.setAdapter(spinnerArrayAdapter);
        _serverSpinner.setOnItemSelectedListener(_onServerUrlSelected);

        int i;

        // if the app settings server URL is one of the stock names then just set that in the spinner
        for (i=0; i<_serverUrls.size(); i++)
        {
            // The match is on the exact string. For example, a saved URL without ":443" or with a
            // trailing slash counts as custom.
            if (_serverUrls.get(i).equals(settings.serverUrl))
            {
                _serverSpinner.setSelection(i);
                break;
            }
        }

        // if this is some custom value then add it to the list of choices and select it
        if (i >= _serverUrls.size())
        {
            // the current settings are not one of the predefined URLs
            // so add this as a possible choice in the server selection dropdown
            // and select this value as the current setting
            _serverUrls.add(settings.serverUrl);
            // The custom entry goes last. With the five stock entries it becomes index 5.
            _serverSpinner.setSelection(_serverUrls.size()-1);
        }

        // put together some information about this app and the system so the user can if necessary
        // report conditions to the developers
        displayAppInfo();

        // show the server version on this dialog, handy info when testing against different servers
        App.getApi().getServerVersion(onGotServerVersion);

        // if we're in customer support mode, we need to drastically modify this dialog
        if (reason==Reason.CUSTOMER_SUPPORT)
        {
            // show 'customer support' mode sections
            findViewById(R.id.customerSupportSettings).setVisibility(View.VISIBLE);
            // hide the entire 'debugSettings' section which is irrelevant to the customer support
            findViewById(R.id.debugSettings).setVisibility(View.GONE);
            // In customer support mode there is no save button, so only the customer support
            // section and the log buttons remain.
            findViewById(R.id.saveButton).setVisibility(View.GONE);
        }

        // we want the Venus stats display turned on for developers
        settings.enableShowVenusStats = true;
        App.getSettings().saveDebugSettings(settings);
    }

    /**
     * Refreshes the app info once the service is connected
     */
    @Override
    protected void onServiceConnected()
    {
        // Runs again because user and lock info come from the service. Until the service is
        // available, displayAppInfo shows "No User Info" and "No Lock Info".
        displayAppInfo();
    }

    @Override
    public void onClickNext(View v)
    {
        LOG.info("User clicked 'Next'");

        // collect all the latest values the user has chosen
        DebugSettings settings = App.getSettings().loadDebugSettings();
        // Kept so a change can be detected after the switches are read. A change clears the lock
        // settings keystore below.
        boolean bDowngradeFirmware = settings.downgradeFirmware;

        // Compared after saving to decide whether the service and API must restart.
        String prevServerUrl = settings.serverUrl;
        // Every list entry, stock or typed, is added as a String, so this cast holds.
        settings.serverUrl = (String) ((Spinner)findViewById(R.id.serverSpinner)).getSelectedItem();
        settings.enableLockSelection = ((Switch) findViewById(R.id.enableLockSelection)).isChecked();
        settings.downgradeFirmware = ((Switch) findViewById(R.id.downgradeFirmware)).isChecked();
        settings.forceOfflineMode =  ((Switch) findViewById(R.id.forceOfflineMode)).isChecked();
        settings.showPopupOnError = ((Switch) findViewById(R.id.showPopupOnError)).isChecked();
        settings.enableAutoUnlockNotifications = ((Switch) findViewById(R.id.enableAutoUnlockNotifications)).isChecked();
        settings.enableAutoUnlockDebug = ((Switch) findViewById(R.id.enableAutoUnlockDebug)).isChecked();
        // the field holds minutes; fall back to two weeks when it is not a number
        long minutes;
        try
        {
            // trim() lets " 30 " parse. Empty or non-numeric text throws and falls back to two
            // weeks. Negative numbers are kept as entered.
            minutes = Long.parseLong(((EditText) findViewById(R.id.expirationWarningDurationEditText)).getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            minutes = TimeUnit.MILLISECONDS.toMinutes(Contants.TWO_WEEKS_IN_MILLISCONDS);
        }
        // For example, 60 minutes becomes 3,600,000 ms. onCreate shows whole minutes only, so a
        // stored 90,000 ms appears as 1 and is saved back as 60,000.
        long milliMinutes = TimeUnit.MINUTES.toMillis(minutes);
        settings.expirationWarningDuration = milliMinutes;
        // for the time being just automatically log API logcat debugging stuff if this is QA
        settings.sendToLogcat = settings.serverUrl.equals(URL_QA);

        // Flipping downgradeFirmware in either direction wipes "LockSettingsPreferences" before
        // the new settings are saved.
        if (bDowngradeFirmware!=settings.downgradeFirmware) App.getSettings().clearKeystore("LockSettingsPreferences");

        LOG.info("Debug Settings have been updated." +
                   "\nNew serverUrl = {}" +
                   "\nenableLockSelection = {}" +
                   "\ndowngradeFirmware = {}" +
                   "\nshowPopupOnError = {}" +
                   "\nforceOfflineMode = {}" +
                   "\nenableAutoUnlockNotifications = {}" +
                   "\nenableAutoUnlockDebug = {}",
                   settings.serverUrl,
                   settings.enableLockSelection,
                   settings.downgradeFirmware,
                   settings.showPopupOnError,
                   settings.forceOfflineMode,
                   settings.enableAutoUnlockNotifications,
                   settings.enableAutoUnlockDebug);

        App.getSettings().saveDebugSettings(settings);

        // show a little pop up reminding the user that they've been changing some debug settings
        showPopupMessage ( getResources().getString(R.string.DEGUG_settings_changed) );

        // if the 'Server' setting has changed then we need to restart the service
        // to do that we will forcefully restart the whole app
        if (prevServerUrl!=null && !prevServerUrl.equals(settings.serverUrl))
        {
            // Reached only when a previous URL existed and differs. A null previous URL skips the
            // restart.
            LOG.info("The server URL has changed, so we need to restart the August API and background service");

            // The service is stopped before the stack is cleared, so the splash screen reconnects
            // from scratch.
            getService().stopSelf();

            // go back to the Splash Screen, to re-establish the connection with services etc
            callActivityAndClearStack(SplashScreen.class);
            // Runs after saveDebugSettings, so the new server URL is already stored when the API
            // reinitialises.
            App.getApi().init();
        }
    }

    /**
     * Captures the onClick event for the "Email Log Files" button
     *
     * This may be called as the default 'onClick' event from the View layout
     * when screen init is done according to XML
     * Or, it may be called if we bind this method to the onClick event
     * according to the layout
     */
    public void onEmailLogFiles(View view)
    {
        // zip up all the logs
        // if we're in customer support mode then encrypt the zip
        String encryptedValue = App.getSettings().getEncryptedValue(LOG_DATA_KEY);
        // The encrypted value is read in both modes, but DEBUG mode passes null instead.
        File logs = LogUtil.getZippedLogs(App.getApp().getExternalCacheDir(),_reason==Reason.CUSTOMER_SUPPORT ? encryptedValue : null);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");

        // Only customer support mode fills in a recipient. In DEBUG mode the user chooses one in
        // the mail app.
        if (_reason==Reason.CUSTOMER_SUPPORT) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

        intent.putExtra(Intent.EXTRA_SUBJECT, "August Android log files");
        intent.putExtra(    Intent.EXTRA_TEXT,
                String.format(  "August App version: " + App.getApp().getAppVersion() +
                        "\nPhone: " + Build.MANUFACTURER + " - " + Build.MODEL +
                        "\nAndroid OS version: " + Build.VERSION.RELEASE
                )
        );

        // attach the zipped logs to the email
        Uri uri = Uri.parse("file://" + logs.getAbsolutePath());
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        this.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * This allows users to put the log files into the root folder of their external storage
     */
    public void onSaveLogFiles(View view)
    {
        // zip up all the logs
        File logs = LogUtil.getZippedLogs(Environment.getExternalStorageDirectory(), null);

        // The message includes the zip's path, which sits in the root of external storage.
        showAlertDialog(   getResources().getString(R.string.DEBUG_logs_saved_title),
                getResources().getString(R.string.DEBUG_logs_saved_message,logs.getPath()) );


        // inform the media scanner so that the new file is visible to other apps
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(logs)));
    }


    // -------------   internals -----------------------------

    private AdapterView.OnItemSelectedListener _onServerUrlSelected = new AdapterView.OnItemSelectedListener()
    {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes _serverUrls directly. Entries other than URL_OTHER need nothing
                // here because onClickNext reads the spinner's selection.
                String serverUrl = _serverUrls.get(position).toString();

                if (URL_OTHER.equals(serverUrl))
                {
                    // Kept in a field so the OK handler can read the typed text.
                    _serverUrlInput = new EditText(DebugSettingsActivity.this);

                    new AlertDialog.Builder(DebugSettingsActivity.this)
                            .setTitle("Server URL")
                            .setView(_serverUrlInput)
                            .setPositiveButton(R.string.OK, _onClickOkOtherServerUrl)
                            .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Cancel returns to production so URL_OTHER does not stay
                                    // selected.
                                    _serverSpinner.setSelection(0);
                                }
                            })
                            .create()
                            .show();
                }
            }

            // not used
            public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * This is the handler when the user clicks OK in the dialog when they click
     * 'Other' for a new server URL
     */
    private DialogInterface.OnClickListener _onClickOkOtherServerUrl = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
            // The text is added exactly as typed, with no check. Entering the same URL twice lists
            // it twice.
            String serverUrl = _serverUrlInput.getText().toString();
            _serverUrls.add(serverUrl);
            // The new last entry replaces URL_OTHER as the selection.
            _serverSpinner.setSelection(_serverUrls.size()-1);
        }
    };

    /**
     * Displays current information about this app and the phone
     */
    private void displayAppInfo ()
    {
        TextView appInfo = (TextView) findViewById(R.id.appInfo);
        StringBuilder appInfoBuilder = new StringBuilder();

        String appVersionName = App.getApp().getVersionName();
        // If the code is null, %d prints "null" instead of throwing.
        Integer appVersionCode = App.getApp().getVersionCode();

        appInfoBuilder.append( String.format( "App version: '%s' code: %d\n", appVersionName, appVersionCode));
        appInfoBuilder.append("Phone: "+ Build.MANUFACTURER + " " + Build.MODEL + "\n");
        appInfoBuilder.append("Android OS: "+ Build.VERSION.RELEASE + "\n");

        try
        {
            // Any failure here, including no service or no account, shows "No User Info" and the
            // rest of the info still builds.
            AugustGuest user = getService().getUserAccount();
            String userId    = (String) user.get("UserID");
            String userEmail = (String) user.get("Email");
            appInfoBuilder.append(String.format( "User: %s\nUser Id: %s\n", userEmail, userId));
        }
        catch (Exception e)
        {
            appInfoBuilder.append("No User Info\n");
        }

        try
        {
            AugustLockManager lockManager = getService().getLockManager();
            // Only the most recently used lock is shown.
            AugustLockComm lock = lockManager.getLockById(AugustLockManager.sMostRecentLockId);
            String lockId = lock.getName();
            String name = lock.getFriendlyName();
            AugustLockSettings lockSettings = lockManager.getLockSettings(lockId);
            Map settingsMap = lockSettings.toMap();

            Map lockMap = getService().getUserLockByLockId(lockId);
            // Same-named values from the user's lock map overwrite local settings. friendlyName is
            // put afterwards, so the lock's own name wins.
            settingsMap.putAll(lockMap);
            settingsMap.put("friendlyName",name);
            // The guest list is left out of the printout.
            settingsMap.remove("_guests_");

            String info = Data.prettyPrint(settingsMap);

            appInfoBuilder.append(String.format( "Most Recent Lock Settings: \n%s\n", info));
        }
        catch (Exception e)
        {
            appInfoBuilder.append("No Lock Info\n");
        }

        // Shows "unknown" until onGotServerVersion stores a reply.
        appInfoBuilder.append("Server version: "+ _serverVersion + "\n");

        appInfo.setText(appInfoBuilder.toString());
    }

    @KeepName
    public void onGotServerVersion(AugustApi.Response response)
    {
        final String UNKNOWN = getResources().getString(R.string.UNAVAILABLE);

        if (response.status==AugustApi.Status.SUCCESS)
        {
            try
            {
                // A payload without "version" throws JSONException. The unavailable text is then
                // stored and shown on the next displayAppInfo call.
                JSONObject json = (JSONObject) response.payload;
                _serverVersion = json.getString("version");

                LOG.info("Got server version = '{}'", _serverVersion);

                // Needed because the reply arrives after onCreate has already drawn the info.
                displayAppInfo();
            }
            catch (JSONException e)
            {
                _serverVersion = UNKNOWN;
            }
        }
        else
        {
            _serverVersion = UNKNOWN;
        }
    }

}
