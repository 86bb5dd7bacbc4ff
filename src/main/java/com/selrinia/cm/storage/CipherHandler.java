package com.selrinia.cm.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.utils.EncryptionTools;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

/*
 * Responsible to initialize and encrypt all files that the app writes locally
 */

public class CipherHandler {

    /**
     * Preference key holding the JSON of EncryptedSharedPrefsObject: the encrypted AES key and
     * sAesLv in Base64.
     */
    private static final String AES_SECRETS_PREFS = "aes_secrets_prefs";

    public static final String TAG = "CipherHandler";

    private SecretKey sAESKey;
    private byte[] sAesLv;
    /**
     * Lazily created single instance shared by every GsonFileStorage; its key stays null until
     * initCipher runs.
     */
    private static CipherHandler cipherHandler;

    private CipherHandler() {

    }

    public static CipherHandler getCipherHandler() {
        if (cipherHandler == null) {
            cipherHandler = new CipherHandler();
        }
        return cipherHandler;
    }

    /**
     * Loads the stored key and sAesLv, or creates and stores new ones when none exist or
     * decryption yields null. Returns this for chaining.
     */
    public CipherHandler initCipher(Context context) {
        SharedPreferences encSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedPrefs = encSharedPrefs.getString(AES_SECRETS_PREFS, null);
        if(encodedPrefs != null) {
            EncryptedSharedPrefsObject encryptedSharedPrefsObject = BackendHelper.getGson().fromJson(encodedPrefs, EncryptedSharedPrefsObject.class);

            sAESKey = EncryptionTools.decryptAESKey(context, encryptedSharedPrefsObject.encryptedAesKey);
            sAesLv = Base64.decode(encryptedSharedPrefsObject.encryptedAesIv, Base64.DEFAULT);
        }

        // After regeneration, files encrypted with an earlier key can no longer be read back.
        if(encodedPrefs == null || sAESKey == null || sAesLv == null) {
            encSharedPrefs.edit().remove(AES_SECRETS_PREFS).apply();
            sAESKey = EncryptionTools.generateAESKey();
            sAesLv = EncryptionTools.generateAESInitializationVector();

            String base64AESKey = EncryptionTools.encryptAESKey(context, sAESKey);
            String base64LV = Base64.encodeToString(sAesLv, Base64.DEFAULT);

            EncryptedSharedPrefsObject sharedPrefsObject = new EncryptedSharedPrefsObject(base64AESKey, base64LV);
            String encryptedSharedPrefsJson = BackendHelper.getGson().toJson(sharedPrefsObject);
            encSharedPrefs.edit().putString(AES_SECRETS_PREFS, encryptedSharedPrefsJson).apply();
        }

        return this;
    }

    /**
     * Returns null until initCipher has set both key and sAesLv. A new Cipher per call keeps the
     * streams independent.
     */
    @Nullable CipherInputStream getAESCipherInputStream(@NonNull InputStream inputStream) {

        if (sAESKey != null && sAesLv != null) {
            Cipher cipher = EncryptionTools.getAESCipher(Cipher.DECRYPT_MODE, sAESKey, sAesLv);
            return new CipherInputStream(inputStream, cipher);
        }

        return null;
    }

    @Nullable CipherOutputStream getAESCipherOutputStream(@NonNull OutputStream outputStream) {

        if (sAESKey != null && sAesLv != null) {
            Cipher cipher = EncryptionTools.getAESCipher(Cipher.ENCRYPT_MODE, sAESKey, sAesLv);
            return new CipherOutputStream(outputStream, cipher);
        }

        return null;
    }



    /**
     * Gson maps these field names to the JSON keys stored under AES_SECRETS_PREFS.
     */
    static class EncryptedSharedPrefsObject{

        public String encryptedAesKey;
        public String encryptedAesIv;

        public EncryptedSharedPrefsObject(String encryptedAesKey, String encryptedAesIv) {
            this.encryptedAesKey = encryptedAesKey;
            this.encryptedAesIv = encryptedAesIv;
        }

            }
}
