package com.selrinia.cm.utils;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class manages data encryption based on AES symmetric keys, which are wrapped with an RSA key stored in the
 * Android Keystore.
 */
public class EncryptionTools {
	private static final String TAG = EncryptionTools.class.getSimpleName();

	private static final String KEY_STORE_NAME = "AndroidKeyStore";
	private static final String ALIAS = "Selrinia";
	private static final String STRING_CHARSET = "UTF-8";

	private static final String AES = "AES";
	private static final String AES_CIPHER_VERSION = "AES/GCM/NoPadding";
	private static final int AES_KEY_SIZE = 128;
	private static final int AES_TAG_SIZE = 128;

	private static final int RSA_KEY_SIZE = 2048;
	private static final String RSA_VERSION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final String MGF_NAME = "MGF1";

	/**
	 * Generate a clean AES secret key of {@link EncryptionTools#AES_KEY_SIZE} size.
	 *
	 * @return The generated key, null if something went wrong.
	 */
	@Nullable
	public static SecretKey generateAESKey() {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(AES);
			// 128 bits gives a 16-byte raw key, which is what encryptAESKey wraps with RSA.
			keyGen.init(AES_KEY_SIZE);
			return keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No such algorithm");
			return null;
		}
	}

	/**
	 * Generate a clean 12 bytes initialization vector.
	 *
	 * @return The generated initialization vector.
	 */
	@NonNull
	public static byte[] generateAESInitializationVector() {
		//see the GCMParameterSpec documentation
		final byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	@Nullable
	public static String encryptAESKey(@NonNull Context context, @NonNull Key key) {
		// Only the raw key bytes are wrapped, 16 for a key from generateAESKey. decryptAESKey
		// rebuilds the key from exactly those bytes.
		return encryptRSA(context, key.getEncoded());
	}

	@Nullable
	public static Cipher getAESCipher(int encryption, @Nullable Key key, @Nullable byte[] initializationVector) {
		Cipher c = null;
		try {
			c = Cipher.getInstance(AES_CIPHER_VERSION);
			// With a 128-bit tag, altered ciphertext or a wrong key/IV makes doFinal throw on
			// decryption, and the callers turn that into null.
			c.init(encryption, key, new GCMParameterSpec(AES_TAG_SIZE, initializationVector));
		} catch (GeneralSecurityException e) {
			Log.e(TAG, String.valueOf(e));
			return null;
		}
		return c;
	}

	/**
	 * Encrypt a given text and return it as a base64-encoded String
	 *
	 * @param secretKey            The key to encrypt data with
	 * @param initializationVector The initialization vector used for the encryption
	 * @param toEncrypt            Data to encrypt
	 *
	 * @return The encrypted data in Base64 format.
	 */
	@Nullable
	public static String encryptAES(@NonNull Key secretKey, @NonNull byte[] initializationVector, @NonNull String toEncrypt) {
		try {
			Cipher c = getAESCipher(Cipher.ENCRYPT_MODE, secretKey, initializationVector);
			// Base64.DEFAULT inserts line breaks, and Base64.decode with the same flag accepts
			// them.
			return c != null ? Base64.encodeToString(c.doFinal(toEncrypt.getBytes()), Base64.DEFAULT) : null;
		} catch (GeneralSecurityException e) {
			Log.e(TAG, String.valueOf(e));
		}

		return null;
	}

	/**
	 * Decrypt the AES key
	 *
	 * @param context      The application context, used to decrypt the AES key
	 * @param encryptedKey The encrypted key that needs to be decrypted
	 *
	 * @return The decrypted AES key
	 */
	@Nullable
	public static SecretKeySpec decryptAESKey(@NonNull Context context, @Nullable String encryptedKey) {
		// A missing stored key yields null rather than an exception, so callers can treat "no key
		// yet" and "unwrap failed" alike.
		if (encryptedKey == null) {
			return null;
		}

		byte[] decrypted = decryptRSA(context, Base64.decode(encryptedKey, Base64.DEFAULT));
		return decrypted != null ? new SecretKeySpec(decrypted, AES) : null;
	}

	/**
	 * Decrypt a String using the AES key
	 *
	 * @param secretKey            The AES key
	 * @param initializationVector The initialization vector used for the encryption
	 * @param toDecrypt            The String to decrypt (Base64 formatted)
	 *
	 * @return The decrypted String
	 */
	@Nullable
	public static String decryptAES(@Nullable Key secretKey, @Nullable byte[] initializationVector, @Nullable String toDecrypt) {
		// Any missing input returns null without touching the cipher.
		if (secretKey == null || initializationVector == null || toDecrypt == null) {
			return null;
		}

		try {
			Cipher c = getAESCipher(Cipher.DECRYPT_MODE, secretKey, initializationVector);
			return c != null ? new String(c.doFinal(Base64.decode(toDecrypt, Base64.DEFAULT)), STRING_CHARSET) : null;
		} catch (GeneralSecurityException | IOException e) {
			Log.e(TAG, String.valueOf(e));
		}

		return null;
	}

	@Nullable
	public static String encryptRSA(@NonNull Context context, @NonNull String data) {
		try {
			return encryptRSA(context, data.getBytes(STRING_CHARSET));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, String.valueOf(e));
			return null;
		}
	}

	/**
	 * Encrypt the given data using RSA.
	 *
	 * @return The encrypted data (Base64 formatted) or null if something went wrong
	 */
	@Nullable
	public static String encryptRSA(@NonNull Context context, @NonNull byte[] data) {
		// 2048 / 8 - 11 = 245 bytes. Longer input is refused before the key store is opened.
		int maxSize = RSA_KEY_SIZE / 8 - 11;
		if (data.length > maxSize) {
			Log.e(TAG, "Can't encrypt more bytes than the RSA key, use AES instead");
			return null;
		}

		PublicKey key = getPublicKey(context);
		// SHA-256 as the main digest with SHA-1 for MGF1. decryptRSA builds the same spec, and any
		// mismatch between the two makes decryption fail.
		OAEPParameterSpec parameterSpec = new OAEPParameterSpec("SHA-256", MGF_NAME, new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);

		// The spec is built first, but nothing is encrypted without a key. A null key means the
		// key store lookup failed and was already logged.
		if (key == null) {
			return null;
		}

		try {
			Cipher c = Cipher.getInstance(RSA_VERSION);
			c.init(Cipher.ENCRYPT_MODE, key, parameterSpec);
			return Base64.encodeToString(c.doFinal(data), Base64.DEFAULT);
		} catch (GeneralSecurityException e) {
			Log.e(TAG, String.valueOf(e));
		}

		return null;
	}

	/**
	 * Decrypt the given data using RSA.
	 *
	 * @param data Data to decrypt (Base64 formatted)
	 *
	 * @return The decrypted data
	 */
	@Nullable
	public static String decryptRSA(@NonNull Context context, @Nullable String data) {
		byte[] decryptData;
		if (data == null) {
			return null;
		}
		decryptData = decryptRSA(context, Base64.decode(data, Base64.DEFAULT));
		if (decryptData == null) {
			return null;
		}

		try {
			return new String(decryptData, STRING_CHARSET);
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, String.valueOf(e));
		}
		return null;
	}

	/**
	 * Decrypt the given data using RSA.
	 *
	 * @param data Raw data to decrypt
	 *
	 * @return The decrypted data
	 */
	@Nullable
	public static byte[] decryptRSA(@NonNull Context context, @NonNull byte[] data) {
		PrivateKey key = getPrivateKey(context);

		if (key == null) {
			return null;
		}

		try {
			OAEPParameterSpec parameterSpec = new OAEPParameterSpec("SHA-256", MGF_NAME, new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);

			Cipher c = Cipher.getInstance(RSA_VERSION);
			c.init(Cipher.DECRYPT_MODE, key, parameterSpec);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			Log.e(TAG, String.valueOf(e));
		}
		return null;
	}

	@Nullable
	private static PrivateKey getPrivateKey(@NonNull Context context) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KEY_STORE_NAME);
			// The Android key store must be loaded, with no input stream, before aliases can be
			// queried.
			keyStore.load(null);
			// The key pair is created lazily on first use and reused under the same alias
			// afterwards. It is limited to decryption with OAEP and SHA-256 or SHA-512 digests.
			// Encryption uses the public key read from the certificate.
			if (!keyStore.containsAlias(ALIAS)) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE_NAME);
				generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
						.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
						.build());
				generator.generateKeyPair();
			}

			// Android key store entries carry no password, hence null.
			return (PrivateKey) keyStore.getKey(ALIAS, null);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
		}
		return null;
	}

	@Nullable
	private static PublicKey getPublicKey(@NonNull Context context) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KEY_STORE_NAME);
			keyStore.load(null);
			// getPrivateKey generates the whole pair when the alias is absent, so the certificate
			// read below has an entry to find.
			if (!keyStore.containsAlias(ALIAS)) {
				//the private key creates the public key
				getPrivateKey(context);
			}

			// The key store exposes the public key through the entry's certificate.
			return keyStore.getCertificate(ALIAS).getPublicKey();
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
			Log.e(TAG, String.valueOf(e));
		}
		return null;
	}
}
