package com.example.chessapp.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * The device's key pair. Identity is not the username — it is a key pair.
 *
 * - Elliptic-curve keys (secp256r1), generated in software. The private key is stored
 *   in the preferences file, the public key too.
 * - Fingerprint — public key hash: on first contact the user
 *   compares it with what the peer shows separately.
 * - Signature: SHA256withECDSA.
 */
object DeviceKeys {

    private const val PREFS = "device_keys"
    private const val KEY_PRIVATE = "private"
    private const val KEY_PUBLIC = "public"
    private const val ALGORITHM = "EC"
    private const val CURVE = "secp256r1"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    @Volatile private var cached: KeyPair? = null

    /** Returns (creating on first call) the device key pair. */
    @Synchronized
    private fun keyPair(context: Context): KeyPair? {
        cached?.let { return it }
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedPriv = prefs.getString(KEY_PRIVATE, null)
        val storedPub = prefs.getString(KEY_PUBLIC, null)
        if (storedPriv != null && storedPub != null) {
            try {
                val kf = KeyFactory.getInstance(ALGORITHM)
                val pub = kf.generatePublic(X509EncodedKeySpec(decode(storedPub)))
                val priv = kf.generatePrivate(PKCS8EncodedKeySpec(decode(storedPriv)))
                val kp = KeyPair(pub, priv)
                cached = kp
                return kp
            } catch (_: Exception) {
                // Stored key is corrupt: generate a new one below.
            }
        }
        return try {
            val kpg = KeyPairGenerator.getInstance(ALGORITHM)
            kpg.initialize(ECGenParameterSpec(CURVE))
            val kp = kpg.generateKeyPair()
            prefs.edit()
                .putString(KEY_PRIVATE, encode(kp.private.encoded))
                .putString(KEY_PUBLIC, encode(kp.public.encoded))
                .apply()
            cached = kp
            kp
        } catch (_: Exception) {
            null
        }
    }

    /** Encoded public key of this device, or null. */
    fun publicKey(context: Context): String? =
        keyPair(context)?.public?.encoded?.let { encode(it) }

    /** This device's public-key fingerprint (hex, 32 chars), or null. */
    fun publicKeyFingerprint(context: Context): String? =
        publicKey(context)?.let { fingerprintOf(it) }

    /** Public-key fingerprint: hex of the first 16 bytes of SHA-256. Both devices
        compute from the same public key — matching strings mean authentic keys. */
    fun fingerprintOf(publicKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(publicKey.toByteArray(Charsets.UTF_8))
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    /** Signature of [data] by this device's private key (Base64), or null. */
    fun sign(context: Context, data: String): String? {
        val priv = keyPair(context)?.private ?: return null
        return try {
            val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
            sig.initSign(priv)
            sig.update(data.toByteArray(Charsets.UTF_8))
            encode(sig.sign())
        } catch (_: Exception) {
            null
        }
    }

    /** Verifies that [signatureEncoded] is a valid signature of [data] under public key
        [publicKeyEncoded]. Any error (malformed key/signature) means failure. */
    fun verify(publicKeyEncoded: String, data: String, signatureEncoded: String): Boolean {
        return try {
            val pub = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(X509EncodedKeySpec(decode(publicKeyEncoded)))
            val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
            sig.initVerify(pub)
            sig.update(data.toByteArray(Charsets.UTF_8))
            sig.verify(decode(signatureEncoded))
        } catch (_: Exception) {
            false
        }
    }

    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
}
