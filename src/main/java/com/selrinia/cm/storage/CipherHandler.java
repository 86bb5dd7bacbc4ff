/*
 * Keeps one AES key and IV for the app and hands out streams that encrypt or decrypt with them.
 * initCipher must run on the shared instance first: it reads a JSON entry from the default
 * SharedPreferences, recovers the key through EncryptionTools and the IV from Base64, and
 * generates and saves a new pair when either is missing. After that, the input and output stream
 * methods wrap a caller's stream in a fresh Cipher built from that same key and IV.
 */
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
     * IV in Base64.
     */
    private static final String AES_SECRETS_PREFS = "aes_secrets_prefs";

    public static final String TAG = "CipherHandler";

    /**
     * Both stay null until initCipher sets them; the stream methods check both and return null
     * otherwise.
     */
    private SecretKey mAesKey;
    private byte[] mAesIv;
    /**
     * Single instance shared by every caller of getCipherHandler, so one initCipher call serves
     * all of them.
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
     * Loads the stored key and IV, or creates and stores new ones when none exist or
     * decryption yields null. Returns this for chaining.
     */
    public CipherHandler initCipher(Context context) {
        SharedPreferences encSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedPrefs = encSharedPrefs.getString(AES_SECRETS_PREFS, null);
        if(encodedPrefs != null) {
            EncryptedSharedPrefsObject encryptedSharedPrefsObject = BackendHelper.getGson().fromJson(encodedPrefs, EncryptedSharedPrefsObject.class);

            // The key is stored encrypted and recovered through EncryptionTools; a null result
            // sends control into the regeneration branch below.
            mAesKey = EncryptionTools.decryptAESKey(context, encryptedSharedPrefsObject.encryptedAesKey);
            // The IV is only Base64-decoded, not decrypted.
            mAesIv = Base64.decode(encryptedSharedPrefsObject.encryptedAesIv, Base64.DEFAULT);
        }

        if(encodedPrefs == null || mAesKey == null || mAesIv == null) {
            // Removes the stale entry before a new pair is generated; the put below writes its
            // replacement.
            encSharedPrefs.edit().remove(AES_SECRETS_PREFS).apply();
            mAesKey = EncryptionTools.generateAESKey();
            mAesIv = EncryptionTools.generateAESInitializationVector();

            String base64AESKey = EncryptionTools.encryptAESKey(context, mAesKey);
            String base64Iv = Base64.encodeToString(mAesIv, Base64.DEFAULT);

            EncryptedSharedPrefsObject sharedPrefsObject = new EncryptedSharedPrefsObject(base64AESKey, base64Iv);
            String encryptedSharedPrefsJson = BackendHelper.getGson().toJson(sharedPrefsObject);
            encSharedPrefs.edit().putString(AES_SECRETS_PREFS, encryptedSharedPrefsJson).apply();
        }

        return this;
    }

    /**
     * Returns null until initCipher has set both key and IV. A new Cipher per call keeps the
     * streams independent.
     */
    @Nullable CipherInputStream getAESCipherInputStream(@NonNull InputStream inputStream) {

        if (mAesKey != null && mAesIv != null) {
            Cipher cipher = EncryptionTools.getAESCipher(Cipher.DECRYPT_MODE, mAesKey, mAesIv);
            return new CipherInputStream(inputStream, cipher);
        }

        return null;
    }

    /**
     * Mirror of the input method in encrypt mode; returns null when initCipher has not set key and
     * IV.
     */
    @Nullable CipherOutputStream getAESCipherOutputStream(@NonNull OutputStream outputStream) {

        if (mAesKey != null && mAesIv != null) {
            Cipher cipher = EncryptionTools.getAESCipher(Cipher.ENCRYPT_MODE, mAesKey, mAesIv);
            return new CipherOutputStream(outputStream, cipher);
        }

        return null;
    }



    /**
     * Gson reads and writes this by field name, so renaming either field would stop previously
     * stored JSON from loading into it.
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
