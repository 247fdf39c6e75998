import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import com.bradalia.util.Data;
import com.bradalia.util.Settings;

/**
 * Build step (build/aapt.sh): encrypts the plain settings file into assets/generated/encrypted.properties
 * with the app's own Data.encryptStream and Settings.ENC_KEY, the pair that Settings decrypts it with.
 * Usage: java -cp CLASSES build/EncryptSettings.java PLAIN OUT
 */
public class EncryptSettings {
    public static void main(String[] args) throws Exception {
        Field key = Settings.class.getDeclaredField("ENC_KEY");
        key.setAccessible(true);
        Data.encryptStream((String) key.get(null), new FileInputStream(args[0]), new FileOutputStream(args[1]));
    }
}
