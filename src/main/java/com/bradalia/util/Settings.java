package com.bradalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.bradalia.app.App;
import com.bradalia.app.DebugSettings;
import com.bradalia.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.UUID;

public class Settings
{

    private static final LogUtil LOG = LogUtil.getLogger(Settings.class);

    // Encryption key for the encrypted properties and stored string values.
    private static final String ENC_KEY = "ENC_KEY_PLACEHOLDER";

    // List of keys for sharedPreference entries used throughout the application for which we need constants.
    public static final String STR_ACCESS_TOKEN     = "API_ACCESS_TOKEN";
    public static final String STR_PUSH_ALERTS      = "PUSH_ALERTS";
    public static final String STR_INSTALL_TOKEN    = "API_INSTALL_TOKEN";
    public static final String STR_DEBUG_SETTINGS   = "DEBUG_SETTINGS";
    public static final String PREFS_KEY_COACH_MARKS_SHOWN = "CoachMarksShown";
    public static final String EXPIRATION_WARNING_PREFS_KEY = "expirationWarningShown";
    public static final String UPDATE_PACKAGE_PREFS_KEY = "updatePackage";

    // Keys for 'last operation' sharedPreferences entries for the feedback API
    public static final String PREFS_LAST_FEEDBACK_POPUP = "FeedbackShown";
    public static final String PREFS_LAST_FEEDBACK_OPERATION_TIMES = "FeedbackOpTimes";
    public static final long LAST_FEEDBACK_POPUP_TIMEOUT_ALWAYS_IGNORE = -1;
    /**
     * 5 * 60 * 1000 = 300,000 milliseconds.
     */
    public static final long LAST_FEEDBACK_POPUP_TIMEOUT = 5 * 60 * 1000;  // 5 minutes

    // Suffixes for keys.
    public static final String SIZE_SUFFIX = "*size*";
    /**
     * Appended by every getter and setter. Changing it hides all existing values, which then read
     * as defaults.
     */
    public static final String VERSION_SUFFIX = "_v1";

    /**
     * Created on the first init(). The constructor reads assets and preferences through
     * App.getApp(), so the application object must exist first.
     */
    static Settings _instance = null;

    Properties         _encryptedProps = null;
    /**
     * Needs a default instance, because loadDebugSettings() deserializes into this object rather
     * than replacing it.
     */
    DebugSettings      _debugSettings  = new DebugSettings();

    private Settings()
    {
        _encryptedProps = loadEncryptedProperties(ENC_KEY);
        DebugSettings loaded = loadDebugSettings();
        _debugSettings = (loaded != null) ? loaded : new DebugSettings();

    }

    /**
     * 
     * Initialize the Settings class and return the singleton instance.
     * 
     */
    public static Settings init()
    {
        if (_instance == null)
        {
            _instance = new Settings();
        }
        return _instance;
    }

    /**
     * 
     * Retrieve and decrypt the encrypted properties file
     * 
     * @param key
     *            the decryption key
     * @return a @see Properties object
     */
    private Properties loadEncryptedProperties(String key)
    {
        LOG.debug("Loading encrypted properties");

        // Any failure leaves this empty, so later lookups find nothing rather than throwing.
        Properties props = new Properties();
        InputStream is = null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = App.getApp().getAssets().open("generated/" + "encrypted.properties");

            // read the encrypted file and decrypt using the key into a byte array
            Data.decryptStream(key, is, baos);

            // put it back into a stream so we can peel off the content with the @see Properties class
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            props.load(bais);
        }
        catch (Throwable e)
        {
            LOG.error("Could not load encrypted properties", e);
        }
        finally
        {
            Data.closeQuietly(is);
        }

        return props;
    }

    /**
     * 
     * Return the secured value associated with key
     * 
     * @param key
     *            the local key
     * @return the decrypted value
     */
    public String getEncryptedValue(String key)
    {
        // String.valueOf turns a missing key into the text "null", not a null reference.
        return String.valueOf(_encryptedProps.get(key));
    }

    /**
     * 
     * Further extension of security. Retrieve the encrypted debug settings properties
     * 
     * @return a DebugSettings object, or null if they could not be loaded
     */
    public DebugSettings loadDebugSettings()
    {
        LOG.debug("Loading debug settings");

        // Null if reading or deserializing throws. Otherwise this is the shared _debugSettings
        // object, so every caller sees the same instance.
        DebugSettings result = null;

        try
        {
            // extract our private hex string from the keystore
            String serialDebugSettings = getStoredStringValue(Settings.STR_DEBUG_SETTINGS);

            // If no settings are found, then the current debug settings are already loaded and used as the default.
            if (serialDebugSettings != null)
            {
                _debugSettings.deserialize(serialDebugSettings);
            }

            result = _debugSettings;
        }
        catch (Throwable e)
        {
            LOG.error("!!!!!!!!!!!!!!!!! CANT'T LOAD DEBUG SETTINGS", e);
        }

        return result;
    }

    /** 
     * Saves the passed in debug settings to the keystore
     * 
     * @param ds - updated DebugSettings
     */
    public void saveDebugSettings(DebugSettings ds)
    {
        LOG.debug("Saving debug settings");

        String serialDebugSettings = ds.serialize();

        setStoredStringValue(Settings.STR_DEBUG_SETTINGS, serialDebugSettings);
    }

    /**
     * Retrieve a value from the default keystore.
     * 
     * @param key
     *            value to retrieve
     * @return value
     */
    public String getStoredStringValue(String key)
    {
        return getStoredStringValueFromKeystore(App.getApp().getString(R.string.SHARED_PREFERENCES), key);
    }

    /**
     * Attempts to retrieve a stored value, and if the key isn't present, returns default.
     * 
     * @param key
     *            The key used to store the string value.
     * @param defValue
     *            The default value to return in case there's no matching value already stored.
     * @return The stored value, or defValue if not stored.
     */
    public String getStoredStringValue(String key, String defValue)
    {
        String result = getStoredStringValueFromKeystore(App.getApp().getString(R.string.SHARED_PREFERENCES), key);

        // If there's no matching value, return the default.
        if (result == null)
        {
            result = defValue;
        }

        // Return the shared preference value, or default if not present.
        return result;
    }

    /**
     * Returns the value stored against a key in the preferenceKeyName sharedPrefs table.
     * Typically, this will be used for stored keys, or ids.
     * 
     * @param preferenceKeyName
     *            The storage model
     * @param key
     *            The key used to store the string value.
     * 
     * @return The stored value
     */
    public String getStoredStringValueFromKeystore(String preferenceKeyName, String key)
    {
        // Keys are stored with a version suffix.
        String result = App.getApp().getSharedPreferences(preferenceKeyName, Context.MODE_PRIVATE).getString(key + VERSION_SUFFIX, null);

        String sizeKey = key + SIZE_SUFFIX;
        // The size is always read from the default preferences file, whatever preferenceKeyName
        // names. A missing size reads as 0.
        int storageSize = getStoredIntValue(sizeKey, 0);

        if (result != null)
        {
            // The value is stored as hex-encoded encrypted bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ByteArrayInputStream bais = new ByteArrayInputStream(Data.hexToBytes(result));

            Data.decryptStream(ENC_KEY, bais, baos);

            byte[] unencryptedTokenAsArray = baos.toByteArray();

            String ret;

            // Decrypted output is cut to the stored plaintext length: "abc" stored with size 3
            // keeps the first 3 bytes however many decryption returns. Fewer bytes than the size
            // yields null.
            if ( unencryptedTokenAsArray.length < storageSize )
            {
                return null;
            }

            try
            {
                ret = new String(unencryptedTokenAsArray, 0, storageSize, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                LOG.error("Unsupported encoding UTF-8!", e);
                ret = null;
            }

            return ret;
        }
        return null;
    }

    /**
     * Stores a string value in the default preferences map, for preference storage
     * 
     * @param key
     *            The key used to store the string value.
     * @param value
     *            The value to store
     */
    public void setStoredStringValue(String key, String value)
    {
        setStoredStringValueFromKeystore(App.getApp().getString(R.string.SHARED_PREFERENCES), key, value);
    }

    /**
     * Stores a string value into the preferences map named storageModelName
     * 
     * @param storageModelName
     *            The name of the preferences map.
     * @param key
     *            The key used to store the string value.
     * @param value
     *            The value to store.
     * @return true if the value was committed
     */
    public boolean setStoredStringValueFromKeystore(String storageModelName, String key, String value)
    {
        SharedPreferences settings = App.getApp().getSharedPreferences(storageModelName, Context.MODE_PRIVATE);
        Editor e = settings.edit();
        int storageSize = 0;
        // A null value stores size 0, and putString(null) removes the key, so later reads return
        // null.
        if (value != null)
        {
            try
            {
                // Track how big the original source string was, for later extraction.
                byte[] valueAsArray = value.getBytes("UTF-8");
                storageSize = valueAsArray.length;

                ByteArrayInputStream bais = new ByteArrayInputStream(valueAsArray);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                Data.encryptStream(ENC_KEY, bais, baos);

                value = Data.bytesToHex(baos.toByteArray());
            }
            catch (UnsupportedEncodingException e1)
            {
                // UTF-8 support is required on every Java platform, so this branch is not expected
                // to run.
                LOG.error("Unsupported encoding UTF-8!", e1);
            }
        }
        // Store the plaintext length so that padding added by encryption can be stripped on read.
        String sizeKey = key + SIZE_SUFFIX;
        // The size goes into the default preferences file in its own commit, before the value is
        // written, whatever storageModelName is.
        setStoredIntValue(sizeKey, storageSize);

        e.putString(key + VERSION_SUFFIX, value);
        // The result reflects only this commit, not the size written above.
        return e.commit();
    }

    /**
     * Retrieves an int value from the preferences stored in the given key, if present.
     * 
     * Otherwise, will return defaultValue passed in.
     * 
     * @param key
     *            the preference-specified key for the stored value
     * @param defaultValue
     *            the returned value if the key has nothing in it
     * 
     * @return The stored int value, if present, else defaultValue.
     */
    public int getStoredIntValue(String key, int defaultValue)
    {
        SharedPreferences settings = App.getApp().getSharedPreferences(App.getApp().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        // Stored under key + VERSION_SUFFIX, like every other value here.
        return settings.getInt(key + VERSION_SUFFIX, defaultValue);
    }

    /**
     * Stores a number in preferences.
     * 
     * @param key
     *            the pref key
     * @param value
     *            the value being stored.
     */
    public void setStoredIntValue(String key, int value)
    {

        SharedPreferences settings = App.getApp().getSharedPreferences(App.getApp().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        Editor e = settings.edit();

        e.putInt(key + VERSION_SUFFIX, value);
        // commit() writes synchronously, so these setters block on disk I/O.
        e.commit();
    }

    /**
     * Stores a long value in preferences.
     * 
     * @param key
     *            the pref key
     * @param value
     *            the value being stored.
     */
    public void setStoredLongValue(String key, long value)
    {

        SharedPreferences settings = App.getApp().getSharedPreferences(App.getApp().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        Editor e = settings.edit();

        e.putLong(key + VERSION_SUFFIX, value);
        e.commit();
    }

    /**
     * Retrieves an long value from the preferences stored in the given key, if present.
     * If no value is present, will return defaultValue passed in.
     *
     * @param key
     *            the preference-specified key for the stored value
     * @param defaultValue
     *            the returned value if the key has nothing in it
     *
     * @return The stored long value, if present, else defaultValue.
     */
    public long getStoredLongValue(String key, long defaultValue)
    {
        SharedPreferences settings = App.getApp().getSharedPreferences(App.getApp().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return settings.getLong(key + VERSION_SUFFIX, defaultValue);
    }

    /**
     * Retrieves a boolean value from the default keystore.
     * 
     * @param key
     *            : the key used to store the boolean value
     * @param defaultValue
     *            : default value if boolean not found
     * @return : Boolean value
     */
    public boolean getStoredBooleanValue(String key, boolean defaultValue)
    {
        SharedPreferences settings = App.getApp().getSharedPreferences(App.getApp().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return settings.getBoolean(key + VERSION_SUFFIX, defaultValue);
    }

    /**
     * Stores a boolean value in the prefs.
     * 
     * @param key
     *            the key used to store the value
     * @param value
     *            the boolean value
     */
    public void setStoredBooleanValue(String key, boolean value)
    {
        SharedPreferences settings = App.getApp().getSharedPreferences(App.getApp().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        Editor e = settings.edit();

        e.putBoolean(key + VERSION_SUFFIX, value);
        e.commit();
    }

    /**
     * Clears all values from a given keystore.
     * 
     * @param keystoreName
     *            the name of the keystore to clear
     */
    public void clearKeystore(String keystoreName)
    {
        LOG.info("Clearing keystore {}", keystoreName);

        // Removes everything in that file, including size entries. Clearing the default file also
        // drops the install token, so getInstallToken() then creates a new one.
        SharedPreferences settings = App.getApp().getSharedPreferences(keystoreName, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Retrieves the install token from the default key store.
     * 
     * If none is present, it will generate a new one and store it.
     * 
     * @return The install token (i.e., a GUID)
     * 
     */
    public String getInstallToken()
    {
        // Retrieve previously retrieved install token.
        String installToken = getStoredStringValue(Settings.STR_INSTALL_TOKEN);

        // If there isn't one, generate one and store it for future use.
        if (installToken == null)
        {
            // A random UUID string, generated once and reused until the stored value is removed.
            installToken = UUID.randomUUID().toString();
            setStoredStringValue(Settings.STR_INSTALL_TOKEN, installToken);
        }

        return installToken;
    }

    /**
     * Sets whether the user accepts push notifications. True yes, false no.
     * 
     * @param b
     *            if the user wants push notifications
     */
    public void setPushAlertsEnabled(boolean b)
    {
        setStoredBooleanValue(Settings.STR_PUSH_ALERTS, b);
    }

    /**
     * Returns whether the user enabled push notifications. True means yes.
     * 
     * @return if the user has push notifications
     */
    public boolean arePushAlertsEnabled()
    {
        // True when the user has never chosen.
        return getStoredBooleanValue(Settings.STR_PUSH_ALERTS, true);
    }
}
