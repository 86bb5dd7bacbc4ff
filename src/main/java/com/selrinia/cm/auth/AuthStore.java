/*
 * Caches auth values in one process-wide instance and persists most of them in the default
 * SharedPreferences. Each stored value is encrypted with a fresh AES key and IV, the AES key is
 * itself encrypted through EncryptionTools, and the three parts are saved together as Gson JSON
 * under one key. Values are decrypted once, in the constructor, and setters update both the
 * preference and the field. clear wipes the preferences and drops the instance, so the next get
 * rebuilds from empty storage.
 */
package com.selrinia.cm.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.utils.EncryptionTools;
import com.google.gson.JsonSyntaxException;

import javax.crypto.SecretKey;

class AuthStore {
    private static final String TAG = AuthStore.class.getSimpleName();

    /**
     * Preference keys; the access-token key is only ever removed, never written or read.
     */
    private static final String PREFS_KEY_ACCESS_TOKEN = "access_token";
    private static final String PREFS_KEY_REFRESH_TOKEN = "refresh_token";
    private static final String PREFS_KEY_USER_ID = "user_id";
    private static final String PREFS_KEY_HOST_ID = "host_id";
    private static final String PREFS_KEY_ID_ISSUER = "id_issuer";

    /**
     * Created lazily by get and reset to null by clear.
     */
    @SuppressLint("StaticFieldLeak")
    private static AuthStore sAuthStore;

    private final Context mContext;

    private final SharedPreferences mPrefs;

    private String mAccessToken;
    private String mRefreshToken;
    private String mUserId;
    private String mHostId;
    private String mIdIssuer;

    private AuthStore(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The access token is not loaded here, so it starts null in each new instance.
        mRefreshToken = decryptObject(PREFS_KEY_REFRESH_TOKEN);
        mUserId = decryptObject(PREFS_KEY_USER_ID);
        mHostId = decryptObject(PREFS_KEY_HOST_ID);
        mIdIssuer = decryptObject(PREFS_KEY_ID_ISSUER);
    }

    public static AuthStore get(Context context) {
        // Only the first caller's context is used, and only its application context is kept.
        if (sAuthStore == null) {
            sAuthStore = new AuthStore(context);
        }

        return sAuthStore;
    }

    public void clear() {
        // Clears every key in the default preferences file, not just the ones above; callers still
        // holding this instance keep its cached fields.
        mPrefs.edit().clear().apply();
        sAuthStore = null;
    }

    public void setAccessToken(String accessToken) {
        // Held in memory only; nothing is written to preferences.
        mAccessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        encryptObject(PREFS_KEY_REFRESH_TOKEN, refreshToken);
        mRefreshToken = refreshToken;
    }

    public void removeAccessToken() {
        mPrefs.edit().remove(PREFS_KEY_ACCESS_TOKEN).apply();
        mAccessToken = null;
    }

    public void removeRefreshToken() {
        mPrefs.edit().remove(PREFS_KEY_REFRESH_TOKEN).apply();
        mRefreshToken = null;
    }
    
    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setUserId(String userId) {
        encryptObject(PREFS_KEY_USER_ID, userId);
        this.mUserId = userId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    public void setHostId(String hostId) {
        encryptObject(PREFS_KEY_HOST_ID, hostId);
        this.mHostId = hostId;
    }

    public String getHostId() {
        return this.mHostId;
    }

    public void setIdIssuer(String idIssuer) {
        encryptObject(PREFS_KEY_ID_ISSUER, idIssuer);
        this.mIdIssuer = idIssuer;
    }

    public String getIdIssuer() {
        return this.mIdIssuer;
    }

    /**
     * A new key and IV on each call means the same plaintext is stored differently each time;
     * apply() writes asynchronously.
     */
    private void encryptObject(String prefKey, String rawString) {
        SecretKey aesKey = EncryptionTools.generateAESKey();
        byte[] iv = EncryptionTools.generateAESInitializationVector();
        String encryptedData = EncryptionTools.encryptAES(aesKey, iv, rawString);
        String encryptedAesKey = EncryptionTools.encryptAESKey(mContext, aesKey);
        String encodedIv = Base64.encodeToString(iv, Base64.DEFAULT);

        EncryptedSharedPrefsObject prefsObject = new EncryptedSharedPrefsObject(encryptedData, encryptedAesKey, encodedIv);
        mPrefs.edit().putString(prefKey, BackendHelper.getGson().toJson(prefsObject)).apply();
    }

    private String decryptObject(String prefKey) {
        // A missing key reads as the default and yields null.
        String prefsValue = mPrefs.getString(prefKey, "");
        if (prefsValue.equalsIgnoreCase("")) {
            return null;
        }

        EncryptedSharedPrefsObject prefsObject;
        // A value that Gson cannot parse is treated as a plain value stored before encryption: it
        // is re-encrypted in place and returned as is.
        try {
             prefsObject = BackendHelper.getGson().fromJson(prefsValue, EncryptedSharedPrefsObject.class);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "Encrypting data");

            // Value found in shared preference is not encrypted yet,
            // so needs to encrypt it now
            encryptObject(prefKey, prefsValue);

            // Return the plain value; it is now stored encrypted
            return prefsValue;
        }

        // Reverses encryptObject: unwrap the AES key, decode the Base64 IV, then decrypt the data.
        SecretKey aesKey = EncryptionTools.decryptAESKey(mContext, prefsObject.encryptedAesKey);
        byte[] iv = Base64.decode(prefsObject.encryptedAesIv, Base64.DEFAULT);
        return EncryptionTools.decryptAES(aesKey, iv, prefsObject.encryptedData);
    }

    /**
     * Gson maps these field names to JSON keys, so renaming a field leaves values already stored
     * unreadable.
     */
    static class EncryptedSharedPrefsObject {
        public String encryptedData;
        public String encryptedAesKey;
        public String encryptedAesIv;

        public EncryptedSharedPrefsObject(String encryptedData, String encryptedAesKey, String encryptedAesIv) {
            this.encryptedData = encryptedData;
            this.encryptedAesKey = encryptedAesKey;
            this.encryptedAesIv = encryptedAesIv;
        }
    }
}
