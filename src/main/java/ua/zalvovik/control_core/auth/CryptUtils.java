package ua.zalvovik.control_core.auth;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts the device access codes (used for the biometric unlock) with AES/GCM keys that live in the
 * Android key store, one key per alias (device id or serial number).
 * The result is Base64 of {@code IV (12 bytes) || ciphertext+tag}; callers keep it in the SharedPreferences "encr_dev".
 */
public final class CryptUtils {

    private static final String TAG = "CryptUtils";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt treats the first 12 bytes as the IV, so this length must match the IV the cipher
     * produces on encryption.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private CryptUtils() {
    }

    /**
     * @return Base64 of IV and ciphertext, or {@code null} if encryption failed
     */
    @WorkerThread
    @Nullable
    public static String encrypt(@Nullable Context context, String alias, String plain) {
        if (alias == null || plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key store picks a fresh IV on every init; it is kept in front of the ciphertext,
            // because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(alias));
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: a 4-byte code gives 12 IV + 4 ciphertext + 16 tag = 32 bytes, 44 Base64
            // characters.
            byte[] result = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt for " + alias, e);
            return null;
        }
    }

    /**
     * @return the plain text, or {@code null} on any failure (no key, corrupted data, ...)
     */
    @Nullable
    public static String decrypt(@Nullable Context context, String alias, String encrypted) {
        if (alias == null || encrypted == null || encrypted.isEmpty()) {
            return null;
        }
        try {
            Key key = getKeyStore().getKey(alias, null);
            if (key == null) {
                return null;
            }
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            // Data no longer than the IV leaves no room for the tag.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            // GCM checks the tag, so a wrong key or altered data throws, and the catch below turns
            // that into null.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt for " + alias, e);
            return null;
        }
    }

    /**
     * Deletes the key of the alias; a missing alias and any error are ignored.
     */
    public static void removeEntry(String alias) {
        if (alias == null) {
            return;
        }
        try {
            KeyStore keyStore = getKeyStore();
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to remove " + alias, e);
        }
    }

    private static KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Synchronized so that two first encryptions for one alias cannot both generate a key, the
     * later one replacing the earlier under the same alias.
     */
    private static synchronized SecretKey getOrCreateKey(String alias) throws GeneralSecurityException, IOException {
        Key key = getKeyStore().getKey(alias, null);
        // Anything other than a secret key under the alias leads to a new key being generated.
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
