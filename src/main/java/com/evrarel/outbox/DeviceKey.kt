/*
 * Returns a per-device UUID string kept in an encrypted file in app-private storage. The first
 * call generates and stores the UUID, and later calls read back the stored value.
 */
package com.evrarel.outbox

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.util.UUID

/**
 * Per-device opaque UUID, stored via Jetpack Security (EncryptedFile backed
 * by the Android Keystore). Created once; persists across reboots.
 */
internal object DeviceKey {

    private const val FILE_NAME = "evrarel-device-key.enc"

    fun getOrCreate(context: Context): String {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // filesDir is app-internal storage. If the app's data is cleared, the file disappears and
        // the next call generates a new UUID.
        val file = File(context.filesDir, FILE_NAME)
        val encryptedFile = EncryptedFile.Builder(
            context,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()

        // Existence of the file decides the branch. Any stored text is returned unchanged, and a
        // new key is written only when no file exists.
        return if (file.exists()) {
            encryptedFile.openFileInput().bufferedReader().use { it.readText() }
        } else {
            val key = UUID.randomUUID().toString()
            encryptedFile.openFileOutput().bufferedWriter().use { it.write(key) }
            key
        }
    }
}
