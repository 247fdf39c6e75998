/*
 * Static helpers for byte and hex conversion, stream copying, JSON conversion and encoding, HTML
 * entity decoding, AES stream encryption, map pretty-printing, quoting of Wi-Fi network names and
 * an email send intent. The JSON path runs both ways: objectToMap and toArray call each other to
 * turn org.json trees into HashMaps and Object arrays, and the three serialize overloads call each
 * other to turn such maps, arrays and strings back into JSON text. encryptStream and decryptStream
 * share the same key handling and 1024-byte chunking, and each relies on the private single-shot
 * encrypt or decrypt. Besides the logger, the static state is the indent string and fixed lookup
 * tables.
 */
package com.bradalia.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data {
    private static final LogUtil LOG = LogUtil.getLogger(Data.class);

    /**
     * Appended once per nesting level by indent; it is not final, so changing it alters every
     * later prettyPrint result.
     */
    static String INDENT = "  ";

    /**
     * Maps a nibble value 0-15 to its uppercase hex digit for bytesToHex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    /**
     * nBytes acts as the exclusive end index: bytes from start to nBytes-1 each become two
     * uppercase digits, high nibble first, so {0x0A, 0xFF} with start 0 and nBytes 2 gives "0AFF"
     * and the output has (nBytes - start) * 2 characters.
     */
    public static String bytesToHex(byte[] bytes, int start, int nBytes) {
        byte[] hexChars = new byte[(nBytes - start) * 2];
        for (int j = start; j < nBytes; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so the shift picks the
            // digits F and F instead of sign bits.
            int v = bytes[j] & 0xFF;
            hexChars[(j - start) * 2] = (byte)hexArray[v >>> 4];
            hexChars[(j - start) * 2 + 1] = (byte)hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String printBytes(byte[] bytes) {
        return printBytes(bytes, 0, bytes.length);
    }

    /**
     * Lowercase variant with grouping: a space goes before every fourth byte counted from start,
     * including the first, so bytes 01 to 05 print as " 01020304 05". As in bytesToHex, nBytes is
     * the exclusive end index.
     */
    public static String printBytes(byte[] bytes, int start, int nBytes) {
        StringBuffer buf = new StringBuffer();
        int c = 0;
        for (int i=start; i<nBytes; i++,c+=1) {
            if (c % 4 == 0) buf.append(" ");
            // Integer.toHexString sign-extends negative bytes, e.g. -128 gives "ffffff80"; keeping
            // the last two characters yields "80", and a one-digit result such as "a" is padded to
            // "0a".
            String s = Integer.toHexString(bytes[i]);
            if (s.length()>=2) s = s.substring(s.length() - 2, s.length());
            else s = "0"+s;
            buf.append(s);
        }
        return buf.toString();
    }


    /**
     * Reads two hex digits per output byte, high digit first, so "0aff" becomes {0x0A, 0xFF} in
     * either letter case. An odd-length string throws StringIndexOutOfBoundsException when the
     * loop reads past the last character.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Reverses the length bytes beginning at start in place by swapping mirrored pairs; with start
     * 2 and length 4, indexes 2 and 5 swap, then 3 and 4. A middle byte of an odd-length range
     * stays put.
     */
    public static void swapEndianess( byte[] bytes, int start, int length )
    {
        for ( int i = start; i < length/2+start; i++ )
        {
            byte temp = bytes[i];
            bytes[i] = bytes[2*start+length-i-1];
            bytes[2*start+length-i-1] = temp;
        }
    }

    /**
     * Reverses the four bytes of an int, e.g. 0x11223344 becomes 0x44332211; the unsigned shifts
     * keep the top byte from spreading its sign bit.
     */
    public static int toLittleEndian(int num) {
        return ((num&0x000000FF)<<(8*3)) |
               ((num&0x0000FF00)<<(8*1)) |
               ((num&0x00FF0000)>>>(8*1)) |
               ((num&0xFF000000)>>>(8*3));
    }

    /**
     * Writes n into a 4-byte buffer in little-endian order and hex-encodes it, so 1 yields
     * "01000000" and 0x11223344 yields "44332211".
     */
    public static String intToLittleEndianHexString( int n )
    {
        ByteBuffer buffer = ByteBuffer.allocate( 4 );
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(n);
        return bytesToHex(buffer.array(), buffer.arrayOffset(), buffer.capacity());
    }


    /**
     * Copies in 4 KB chunks until read returns -1 and returns true only if that end was reached;
     * any exception is logged and false returned. Neither stream is closed or flushed, so the
     * caller keeps ownership of both.
     */
    public static boolean copyStreams(InputStream in, OutputStream out) {
        boolean bDone = false;
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            bDone = true;
        }
        catch (Exception e) {
            LOG.error("Error copying streams", new Exception());
        }
        return bDone;
    }

    /** Closes the stream, if any; a failure to close is only logged. */
    public static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            LOG.warn("Could not close stream", e);
        }
    }


    /**
     * Recursively turns a JSONObject into a HashMap: nested objects become maps, nested arrays
     * become Object arrays through toArray, and JSONObject.NULL becomes Java null. A null input
     * gives null, and a key whose value cannot be read is still stored, mapped to null.
     */
    static Map objectToMap(JSONObject object) {
        Map map = null;

        if (object == null) {
            map = null;
        }
        else {
            map = new HashMap();
            Iterator i = object.keys();
            while (i.hasNext()) {
                String key = (String)i.next();
                Object o = null;
                try {
                    o = object.get(key);
                } catch (Exception e) {
                    LOG.error("Could not get value for key {}", key);
                }

                if (o instanceof JSONObject) o = objectToMap((JSONObject) o);
                else if (o instanceof JSONArray) o = toArray((JSONArray) o);
                else if (o == JSONObject.NULL) o = null;
                map.put(key, o);
            }

        }

        return map;
    }


    /**
     * Array counterpart of objectToMap with the same per-element conversions; a null input gives
     * null. The result has array.length() slots, and a slot whose element cannot be read stays
     * null after the error is logged.
     */
    static Object[] toArray(JSONArray array) {
        Object[] items = null;
        if (array == null) {
            items = null;
        }
        else {
            items = new Object[array.length()];
            for (int i=0; i<array.length(); ++i) {
                try {
                    items[i] = array.get(i);
                    if (items[i] instanceof JSONObject) items[i] = objectToMap((JSONObject) items[i]);
                    else if (items[i] instanceof JSONArray) items[i] = toArray((JSONArray) items[i]);
                    else if (items[i] == JSONObject.NULL) items[i] = null;
                } catch (Exception e) {
                    LOG.error("Could not parse JSONArray", e);
                }
            }
        }

        return items;
    }




    /**
     * Puts a backslash before backslash, double quote and forward slash, then writes form feed,
     * newline, carriage return and tab as two-character escapes. Backslashes are handled first so
     * the ones added by the later steps are not doubled again; other control characters pass
     * through unchanged.
     */
    static String _escapeJSON(String str) {
        return str.replaceAll("([\\\\\"/])", "\\\\$1")
                  .replaceAll("\f", "\\\\f")
                  .replaceAll("\n", "\\\\n")
                  .replaceAll("\r", "\\\\r")
                  .replaceAll("\t", "\\\\t")
                  .replaceAll("(?<!\\\\)(\\\\u[0-9]{4})", "\\\\$1");
    }


    /**
     * Escapes the text and wraps it in double quotes, so the three characters a"b come out as
     * "a\"b" including the outer quotes.
     */
    public static String serialize(String string) {
        return "\"" + _escapeJSON(string) + "\"";
    }


    /**
     * Dispatches on runtime type: a Map becomes a JSON object, an Object[] goes to the array
     * overload, a String is escaped and quoted, and anything else uses toString, which suits
     * numbers and booleans. A null argument returns null, and since StringBuffer appends a null
     * String as the text null, a null nested value is written as JSON null.
     */
    public static String serialize(Object object) {
        String str = null;
        if (object != null) {
            try {
                if (object instanceof Map) {
                    StringBuffer stringBuffer = new StringBuffer();
                    Map map = (Map) object;

                    stringBuffer.append('{');
                    int i = 0;
                    // Keys are taken as Strings; a non-String key throws ClassCastException, which
                    // the catch below logs, so the whole call returns null.
                    for (Iterator<String> keys = map.keySet().iterator(); keys.hasNext(); i += 1) {
                        if (i > 0) {
                            stringBuffer.append(',');
                        }
                        String key = keys.next();
                        // Keys use the same escaping as string values but are quoted here directly
                        // instead of through serialize.
                        stringBuffer.append('"').append(_escapeJSON(key)).append('"');
                        Object toSerialize = map.get(key);
                        stringBuffer.append(':');
                        stringBuffer.append(serialize(toSerialize));
                    }
                    stringBuffer.append('}');
                    str = stringBuffer.toString();
                } else if (object instanceof Object[]) {
                    str = serialize((Object[]) object);
                } else if (object instanceof String) {
                    str = serialize((String) object);
                } else {
                    str = object.toString();
                }
            }
            catch (Exception e) {
                LOG.error("Error encoding JSON", e);
           }
        }

        return str;
    }


    /**
     * Writes the elements between brackets, separated by commas, each through serialize(Object),
     * so nested maps, arrays and nulls follow the rules above; a null array returns null rather
     * than the text null.
     */
    public static String serialize(Object[] aData) {
        String str = null;
        if (aData == null) {
            str = null;
        }
        else {
            StringBuffer stringBuffer = new StringBuffer();
            try {
                stringBuffer.append('[');
                for (int i = 0; i < aData.length; i += 1) {
                    if (i > 0) {
                        stringBuffer.append(',');
                    }
                    stringBuffer.append(serialize(aData[i]));
                }
                stringBuffer.append(']');
            }
            catch (Exception e) {
                LOG.error("Error encoding JSON", e);
            }

            str = stringBuffer.toString();
        }

        return str;
    }


    public static Map getMapFromJSON(JSONObject rsp) {
        return objectToMap(rsp);
    }


    public static Object[] getArrayFromJSON(JSONArray rsp) {
        return toArray(rsp);
    }


    /**
     * The GZIPOutputStream constructor writes the GZIP header to os at once; if that fails the
     * error is logged and null returned, so callers must check for null before writing.
     */
    public static GZIPOutputStream compress(OutputStream os) {
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(os);
        }
        catch(Exception e) {
            LOG.error("Error creating GZIP stream", e);
        }

        return gos;
    }


    /**
     * Builds a plain-text send intent addressed to addr with a fixed subject and body as its text.
     * From KitKat on the intent is started directly, while older versions wrap it in a chooser.
     */
    public static void sendEmail(Context c, String addr, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{addr});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Log file");
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            c.startActivity(intent);
        else
            c.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Named entities paired by index with g_encodedTokenValues; htmlDecode walks the pairs from
     * the end, so &amp; is replaced last.
     */
    private static final String[] g_encodedTokens = new String[] {
        "&amp;", "&quot;", "&lt;", "&gt;"
    };
    private static final String[] g_encodedTokenValues = new String[] {
        "&", "\"", "<", ">"
    };


    /**
     * First replaces decimal numeric entities of two or three digits, e.g. &#65; gives A, then the
     * four named entities. With bJsonEscape a decoded &#34; is written as a backslash plus quote,
     * while a quote produced from &quot; gets no backslash. Because &amp; goes last, "&amp;lt;"
     * decodes to "&lt;" rather than "<". A null input returns null.
     */
    public static String htmlDecode(String s, boolean bJsonEscape) {
        Pattern patternMatcher = null;
        Matcher m = null;
        StringBuffer buffer = null;
        int lastEnd = 0;
        int code = 0, i = 0;
        char c;
        String s2 = null;

        if (s == null) {
            s2 = null;
        }
        else {
            patternMatcher = Pattern.compile("&#[0-9]{2,3};");
            m = patternMatcher.matcher(s);

            while (m.find()) {
                // The buffer is created only on the first match, so input without numeric entities
                // skips copying and goes straight to the named-entity step.
                if (buffer == null) buffer = new StringBuffer();

                buffer.append(s.substring(lastEnd, m.start()));
                // Strips the leading &# and trailing ; and parses the decimal code; at most three
                // digits cap it at 999, which fits in a char.
                code = Integer.parseInt(m.group().substring(2, m.group().length() - 1));
                c = (char)code;
                if ((c == '"') && bJsonEscape) buffer.append('\\');
                buffer.append(c);
                lastEnd = m.end();
            }
            // Copies the text after the last match; without this, "&#65;xyz" would lose "xyz".
            if (buffer != null && lastEnd < s.length()) {
                buffer.append(s.substring(lastEnd, s.length()));
            }

            if(buffer != null) s2 = buffer.toString();
            else s2 = s;

            // Named entities
            for (i=g_encodedTokens.length-1; i>=0; i--)
                s2 = s2.replace(g_encodedTokens[i], g_encodedTokenValues[i]);
        }

        return s2;
    }

    /**
     * One AES pass in ECB mode without padding: clear must be a whole number of 16-byte blocks or
     * doFinal throws IllegalBlockSizeException, and raw must have a valid AES key length. Each
     * 16-byte block is encrypted on its own.
     */
    private static byte[] encrypt(byte[] raw, byte[] clear) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    /**
     * Inverse of encrypt with the same length rules; nothing is unpadded, so the output is as long
     * as the input.
     */
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException{
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] clear = cipher.doFinal(encrypted);

        return clear;
    }

    /**
     * Encrypts chunks of up to 1024 bytes with a 16-byte key built from the key string, writes
     * each encrypted chunk to out and closes out once input runs dry. Any failure is logged, not
     * thrown, and out is then left open.
     */
    public static void encryptStream(String key, InputStream in, OutputStream out) {
        try {
            int BLOCKSIZE_BEFORE_PAD = 1024;
            int BLOCKSIZE_AFTER_PAD = 16;
            byte[] buffer = new byte[BLOCKSIZE_BEFORE_PAD];

            int tmp_len;
            byte[] k16 = new byte[BLOCKSIZE_AFTER_PAD];

            // 1. Read 1K data block
            // 1.5 Pad out the block to a multiple of 16 bytes if needed
            // 2. Use encrypt(key, data)
            // 3. Write data to out OutputStream
            System.arraycopy(key.getBytes(), 0, k16, 0, Math.min(key.getBytes().length, k16.length));
            // The loop ends when available() reports 0, so it relies on the stream reporting its
            // remaining bytes.
            while (in.available() > 0) {
                tmp_len = in.read(buffer);
                // Pad it!
                if (tmp_len % BLOCKSIZE_AFTER_PAD != 0) {
                    // Zero-fills from the end of the data just read, so padding carries no bytes
                    // left from an earlier, longer read; e.g. 100 bytes read are padded to 112,
                    // the next multiple of 16. These zeros are not removed again by decryptStream.
                    Arrays.fill(buffer, Math.max(tmp_len, 0), buffer.length, (byte) 0);
                    tmp_len += BLOCKSIZE_AFTER_PAD - (tmp_len % BLOCKSIZE_AFTER_PAD);
                }
                // Short block: only pass on the padded length
                byte[] byteOut = buffer;
                // A full 1024-byte read is passed as is; a shorter one is copied into an array of
                // exactly the padded length, since the cipher processes the whole array it
                // receives.
                if (tmp_len < BLOCKSIZE_BEFORE_PAD) {
                    byteOut = new byte[tmp_len];
                    System.arraycopy(buffer, 0, byteOut, 0, tmp_len);
                }

                byte[] encryptedData = encrypt(k16, byteOut);
                out.write(encryptedData);
            }

            out.close();
        } catch (java.io.FileNotFoundException e) {
            LOG.error("Could not find file", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Could not find cipher algo", e);
        } catch (java.io.IOException e) {
            LOG.error("Could not encrypt stream", e);
        } catch (InvalidKeyException e) {
            LOG.error("Invalid key:", e);
        } catch (IllegalBlockSizeException e) {
            LOG.error(e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            LOG.error(e.getMessage(), e);
        } catch (BadPaddingException e) {
            LOG.error(e.getMessage(), e);
        }
    }


    /**
     * Reverses encryptStream with the same key derivation and 1024-byte chunks, writing each
     * decrypted chunk and closing out on success. Input is expected as whole 16-byte blocks, as
     * encryptStream writes it, and any zero padding added during encryption stays in the output.
     */
    public static void decryptStream(String key, InputStream in, OutputStream out) {
        try {
            int BLOCKSIZE_BEFORE_PAD = 1024;
            int BLOCKSIZE_AFTER_PAD = 16;
            byte[] buffer = new byte[BLOCKSIZE_BEFORE_PAD];

            int tmp_len;
            byte[] k16 = new byte[BLOCKSIZE_AFTER_PAD];

            // 1. Read 1K data block
            // 1.5 Pad out the block to a multiple of 16 bytes if needed
            // 2. Use decrypt(key, data)
            // 3. Write data to out OutputStream
            System.arraycopy(key.getBytes(), 0, k16, 0, Math.min(key.getBytes().length, k16.length));
            while (in.available() > 0) {
                tmp_len = in.read(buffer);
                // Pad it!
                if (tmp_len % BLOCKSIZE_AFTER_PAD != 0)
                    tmp_len += BLOCKSIZE_AFTER_PAD - (tmp_len % BLOCKSIZE_AFTER_PAD);
                // Short block: only pass on the padded length
                byte[] byteOut = buffer;
                if (tmp_len < BLOCKSIZE_BEFORE_PAD) {
                    byteOut = new byte[tmp_len];
                    System.arraycopy(buffer, 0, byteOut, 0, tmp_len);
                }

                byte[] decryptedData = decrypt(k16, byteOut);
                out.write(decryptedData);
            }

            out.close();
        } catch (java.io.FileNotFoundException e) {
            LOG.error("Could not find file", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Could not find cipher algo", e);
        } catch (java.io.IOException e) {
            LOG.error("Could not encrypt stream", e);
        } catch (InvalidKeyException e) {
            LOG.error("Invalid key:", e);
        } catch (IllegalBlockSizeException e) {
            LOG.error(e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            LOG.error(e.getMessage(), e);
        } catch (BadPaddingException e) {
            LOG.error(e.getMessage(), e);
        }
    }


    /**
     * Renders a map as indented text: one line per entry as key : value followed by a comma,
     * nested maps expanded one INDENT deeper, other values through toString and null as null. E.g.
     * a map holding a=1 gives "{\n  a : 1,\n}".
     */
    public static String prettyPrint(Map<String, ?> map) {
        StringBuilder buffer = new StringBuilder();
        prettyPrintImpl(map, buffer, 0);
        return buffer.toString();
    }

    protected static void indent(StringBuilder buf, int level) {
        while (level-- > 0)
            buf.append(INDENT);
    }

    /**
     * Appends the entries of one map at the given nesting level; the closing brace is indented to
     * that level so it lines up with the key that opened the map.
     */
    protected static void prettyPrintImpl(Map<String, ?> map, StringBuilder buffer, int level) {
        buffer.append("{\n");
        Iterator<? extends Map.Entry<String,?>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> m = it.next();
            indent(buffer, level+1);
            buffer.append(m.getKey()).append(" : ");
            Object val = m.getValue();
            if (val == null)
                buffer.append("null");
            else
            if (val instanceof Map)
                prettyPrintImpl((Map<String,?>)val, buffer, level+1);
            else
                buffer.append(val.toString());
            buffer.append(",\n");
        } // while each entry

        indent(buffer, level);
        buffer.append("}");
    }



    /**
     * Adds a double quote to whichever end lacks one, so abc becomes "abc" and an already quoted
     * value is unchanged; a lone quote character counts as quoted at both ends.
     */
    public static String convertToQuotedString(String string) {
        if (!string.startsWith("\"")) {
            string = "\"" + string;
        }
        if (!string.endsWith("\"")) {
            string = string + "\"";
        }
        return string;
    }

    /**
     * Removes at most one quote from each end; a string that is just one quote becomes empty,
     * since the first step removes it and the second finds nothing.
     */
    public static String stripQuotedString(String string) {
        if (string.startsWith("\"")) {
            string = string.substring(1);
        }
        if (string.endsWith("\"")) {
            string = string.substring(0, string.length() - 1);
        }
        return string;
    }


    /**
     * Matches a network name that contains the fixed marker text anywhere, so surrounding quotes
     * such as those WifiInfo.getSSID returns do not affect the result; null gives false.
     */
    public static boolean isAugustSSID(String SSID) {
        return SSID != null && SSID.indexOf("August Connect") >= 0;
    }


    /**
     * Null-safe overload that reads the name from a scan result and defers to the string check.
     */
    public static boolean isAugustSSID(ScanResult scanResult) {
        return scanResult == null ? false : isAugustSSID(scanResult.SSID);
    }


    /**
     * Same check for the current connection; a null WifiInfo gives false.
     */
    public static boolean isAugustSSID(WifiInfo wifiInfo) {
        return wifiInfo == null ? false : isAugustSSID(wifiInfo.getSSID());
    }

}
