/*
 * Talks HTTP to a Bridge device at a base URL: it reads the device's info, posts setup
 * credentials, and posts Wi-Fi credentials encrypted with AES-CBC under a hex key taken from app
 * settings. Every request is built by openConnection and finished by connectAndParseJsonResponse,
 * which connects, requires HTTP 200 and parses the body as a JSON object. Each public method
 * catches its own exceptions, logs them and returns false or null instead of throwing. The
 * encrypted body is a random 16-byte IV followed by the ciphertext, and doDataTest decrypts it
 * again locally only to log its length.
 */
package com.bradalia.bridge;

import com.bradalia.app.App;
import com.bradalia.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeLocalAPI {
    private final static LogUtil LOG = LogUtil.getLogger(BridgeLocalAPI.class);

    /**
     * Endpoint paths are appended to this URL's string form, so each request URL is the base text
     * followed by a path such as /secure/network.
     */
    URL urlBase;

    public BridgeLocalAPI(URL urlBase) {
        this.urlBase = urlBase;
    }

    /**
     * Set the WiFi network that Bridge should connect to.  This is
     * sent to Bridge encrypted with the stored key.
     *
     * @param ssid Wireless network SSID
     * @param password Wireless network password, null if not encrypted
     * @return True if successful, false otherwise
     */
    public boolean postWifiInfo(String ssid, String password)  {
        // Remove extra quotes.
        ssid = ssid.replace("\"", "");

        // TODO: replace with proper constants
        int security = 0;
        // The security field is 7 when a password is given and 0 otherwise, and it is sent as-is
        // inside the encrypted JSON.
        if (password != null) {
            security = 7;
        }

        if (password == null) {
            // Send an empty string rather than null
            password = "";
        }

        try {
            // Jump through many hoops to POST credentials
            HttpURLConnection connection = openConnection("POST", new URL(urlBase + "/secure/network"));

            // JSONObject.quote adds the surrounding quotes and escapes, so both values are valid
            // JSON strings; an SSID of Home with password abc gives
            // {"ssid":"Home","security":7,"key":"abc"}.
            String jsonString = String.format("{\"ssid\":%s,\"security\":" + security + ",\"key\":%s}", JSONObject.quote(ssid), JSONObject.quote(password));
            String sSSLKey = getKey();
            if (sSSLKey == null) {
                throw new Exception("SSL key was not found");
            }
            // The result is the 16-byte IV followed by the ciphertext, or null if encryption
            // threw.
            byte[] encryptedLoad = encryptLoad(jsonString, sSSLKey);

            // Its outcome is only logged and does not change what is sent.
            doDataTest(encryptedLoad);

            if (encryptedLoad == null) {
                // TODO: handle the failure.  This shouldn't happen.
                LOG.error("FAILED to encrypt credentials");
                return false;
            }
            // Replaces the JSON content type that openConnection set, because the body is raw
            // encrypted bytes.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoOutput(true);

            try {
                // The bytes are written first; the request completes when
                // connectAndParseJsonResponse asks for the response code.
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                os.write(encryptedLoad);
                JSONObject response = connectAndParseJsonResponse(connection);
                // The device signals success with 0 in the success field; if that field is
                // missing, getInt throws and the outer catch turns this into false.
                return response.getInt("success") == 0;
            } finally {
                // Runs whether or not parsing succeeded, so the connection is released before the
                // outer catch logs anything.
                connection.disconnect();
            }

        } catch (Throwable e) {
            // Catching Throwable means a missing key, a non-200 reply or a parse error all end as
            // false here.
            LOG.warn("postWifiInfo failed with exception", e);
            return false;
        }
    }

    /**
     * Returns the hex-encoded AES key stored under the name key; postWifiInfo treats null as a
     * missing key and gives up.
     */
    String getKey() {
        return App.getSettings().getEncryptedValue("key");
    }

    /**
     * Reverses encryptLoad: it splits off the first 16 bytes as the IV, decrypts the rest with the
     * same settings key and logs only the plaintext length. Any failure, including a payload
     * shorter than 16 bytes, is logged and swallowed.
     */
    void doDataTest(byte[] encryptedLoad) {  // CHECKSTYLE IGNORE THIS LINE
        try
        {
            //setup AES cipher in CBC mode with PKCS #7 padding
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            //setup an IV from bytes.
            byte[] key = hexStringToByteArray(getKey());
            final SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            byte[] b = new byte[16];
            System.arraycopy(encryptedLoad, 0, b, 0, 16);
            final IvParameterSpec ivspec = new IvParameterSpec(b);
            byte[] d = new byte[encryptedLoad.length - 16];
            System.arraycopy(encryptedLoad, 16, d, 0, d.length);

            //create mode
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] original = cipher.doFinal(d);
            LOG.info("!!!!!!!!!!!!!! JSON String decrypted, {} bytes", original.length);
        } catch (Throwable t) {
            LOG.error("!!!!!!!Failed to encrypt credentials", t);
        }
    }


    /**
     * Encrypts the string's bytes in the platform default charset with AES-CBC and PKCS5 padding
     * under the hex key, with a fresh random IV. For example, a 50-byte string pads to 64 bytes of
     * ciphertext and yields 80 bytes with the IV. The key must decode to 16, 24 or 32 bytes (32,
     * 48 or 64 hex digits), or init throws and null is returned.
     */
    byte[] encryptLoad(String jsonString, String keyString) {
        byte[] encrypted = null;

        try {
            //setup AES cipher in CBC mode with PKCS #7 padding
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            //setup an IV from bytes.
            byte[] key = hexStringToByteArray(keyString);
            final SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            byte[] b = new byte[16];
            // A new IV on each call makes identical credentials encrypt differently each time, and
            // the receiver reads the IV from the front of the payload.
            new SecureRandom().nextBytes(b);
            final IvParameterSpec ivspec = new IvParameterSpec(b);

            //create mode
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            encrypted = cipher.doFinal(jsonString.getBytes());
            byte[] combined = concat(b, encrypted);
            encrypted = combined;
        } catch (Throwable t) {
            LOG.error("!!!!!!!Failed to encrypt credentials", t);
            encrypted = null;
        }
        return encrypted;
    }

    /**
     * Returns a new array with first followed by second: copyOf allocates the combined length, and
     * arraycopy fills the tail.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Decodes two hex digits per byte, high nibble first, so "1aFF" gives {0x1A, 0xFF}. The input
     * needs an even length; with an odd length, charAt(i + 1) throws on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return b;
    }

    /**
     * GETs /deviceinfo and wraps the parsed JSON; it returns null on a non-200 reply, an I/O error
     * or a missing field.
     */
    public BridgeLocalDeviceInfo getDeviceInfo() {
        try {
            HttpURLConnection connection = openConnection("GET", new URL(urlBase + "/deviceinfo"));
            try {
                JSONObject response = connectAndParseJsonResponse(connection);
                return new BridgeLocalDeviceInfo(response);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            LOG.warn("getDeviceInfo failed with exception", e);
        }
        return null;
    }

    public String getSetupStatus() {
        // TODO: Implement
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        return null;
    }

    /**
     * Posts the bridge id and auth token as a JSON body. Because connectAndParseJsonResponse
     * either returns an object or throws, reaching the return means true, even for an empty body,
     * which parses as {}.
     */
    public boolean postSetupBridge(String bridgeId, String bridgeAuthToken) {
        try {
            HttpURLConnection connection = openConnection("POST", new URL(urlBase + "/setup/bridge"));
            connection.setDoOutput(true);

            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            JSONObject json = new JSONObject();
            json.put("bridgeId", bridgeId);
            json.put("authToken", bridgeAuthToken);
            writer.writeBytes(json.toString());

            try {
                JSONObject response = connectAndParseJsonResponse(connection);
                return response != null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            LOG.warn("postSetupBridge failed with exception", e);
        }
        return false;
    }

    /**
     * Creates the connection without connecting it: 10-second connect and read timeouts, no
     * caching, and a JSON content type that callers may override before they send.
     */
    private HttpURLConnection openConnection(String requestMethod, URL url) throws IOException {
        LOG.debug("Request {} {}", requestMethod, url);

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        connection.setRequestMethod(requestMethod);
        int timeout_ms = 10000;
        connection.setConnectTimeout(timeout_ms);
        connection.setReadTimeout(timeout_ms);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Connects, requires HTTP 200, reads the whole body and parses it as one JSON object; any
     * other status becomes an IOException.
     */
    private JSONObject connectAndParseJsonResponse(HttpURLConnection connection) throws IOException, JSONException {
        connection.connect();
        // Stays 0 if both attempts to read the status throw, so the check below reports HTTP
        // response 0.
        int responseCode=0;
        try {
             responseCode = connection.getResponseCode();
        } catch (Throwable t) {
            // Retry once
            try {
                 // A second attempt is made only if the first threw; if it also fails, the failure
                 // is silent and the status stays 0.
                 responseCode = connection.getResponseCode();
            } catch (Throwable t2) {
            }
        }

        LOG.debug("HTTP {} response to {} {}", responseCode, connection.getRequestMethod(), connection.getURL().toString());
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(String.format("HTTP response %d for request %s %s", responseCode, connection.getRequestMethod(), connection.getURL()));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(connection.getInputStream())));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        // readLine strips line breaks, so a multi-line body is joined without newlines before
        // parsing.
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }
        String responseString = stringBuilder.toString();
        LOG.debug(responseString);
        // An empty body becomes an empty object, so callers see a missing field rather than a
        // parse error.
        if (responseString.isEmpty()) {
            return new JSONObject();
        } else {
            return new JSONObject(responseString);
        }
    }
}
