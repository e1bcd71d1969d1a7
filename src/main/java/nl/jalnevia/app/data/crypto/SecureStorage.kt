/*
 * Builds one AEAD primitive when constructed and uses it for both encrypt and decrypt.
 * AndroidKeysetManager loads the AES256_GCM keyset from shared preferences, or creates and saves
 * one on first use, wrapped by the Keystore master key. Decrypt only succeeds with the same
 * associated data that was used to encrypt, and both default to empty.
 */
package nl.jalnevia.app.data.crypto

import android.content.Context
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager

/**
 * Encrypts/decrypts small secrets at rest with an AES-256-GCM keyset that is stored in
 * shared preferences, wrapped by a master key in the Android Keystore.
 */
@Suppress("unused")
class SecureStorage(context: Context) {
    private val aead: Aead

    init {
        // AEAD key types must be registered before the keyset is built and its primitive is
        // fetched.
        AeadConfig.register()
        val handle = AndroidKeysetManager.Builder()
            .withSharedPref(context, MASTER_KEYSET_NAME, KEYSET_PREFS_FILE)
            .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
            .withMasterKeyUri(MASTER_KEY_URI)
            .build()
            .keysetHandle
        aead = handle.getPrimitive(RegistryConfiguration.get(), Aead::class.java)
    }

    @Suppress("unused")
    fun encrypt(plaintext: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray =
        aead.encrypt(plaintext, associatedData)

    /**
     * Tink throws GeneralSecurityException when the ciphertext or associated data do not
     * authenticate.
     */
    fun decrypt(ciphertext: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray =
        aead.decrypt(ciphertext, associatedData)

    /**
     * Renaming any of these selects a different keyset or master key, so data encrypted earlier
     * can no longer be decrypted.
     */
    private companion object {
        const val MASTER_KEYSET_NAME = "jalnevia_master_keyset"
        const val KEYSET_PREFS_FILE = "jalnevia_master_keyset_prefs"
        const val MASTER_KEY_URI = "android-keystore://jalnevia_master_key"
    }
}
