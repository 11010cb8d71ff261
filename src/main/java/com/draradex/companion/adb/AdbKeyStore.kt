/*
 * Keeps one RSA private key and a self-signed X.509 certificate for the app's ADB identity in
 * private SharedPreferences, both stored as Base64 strings. loadOrCreate returns the stored pair
 * when both entries exist and decode, and otherwise generates a new pair and writes it back. clear
 * deletes both entries, so the following loadOrCreate produces a new identity.
 */
package com.draradex.companion.adb

import android.content.Context
import android.content.SharedPreferences
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo
import android.util.Base64

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.Random

internal class AdbKeyStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("adb_key_store", Context.MODE_PRIVATE)

    /**
     * The return inside runCatching leaves the function on success; a decoding exception is
     * swallowed and control falls through to generation, which overwrites both entries. A pair
     * with only one entry stored is also regenerated.
     */
    fun loadOrCreate(): StoredAdbKeyPair {
        val storedPrivate = prefs.getString(KEY_PRIVATE, null)
        val storedCertificate = prefs.getString(KEY_CERTIFICATE, null)

        if (storedPrivate != null && storedCertificate != null) {
            // A stored pair that fails to decode is replaced by a freshly generated one.
            runCatching {
                return StoredAdbKeyPair(
                    privateKey = decodePrivateKey(storedPrivate),
                    certificate = decodeCertificate(storedCertificate)
                )
            }
        }

        // apply writes asynchronously, so the returned pair can be used before the preferences
        // reach disk.
        return generateKeyPair().also { keyPair ->
            prefs.edit()
                .putString(KEY_PRIVATE, encode(keyPair.privateKey.encoded))
                .putString(KEY_CERTIFICATE, encode(keyPair.certificate.encoded))
                .apply()
        }
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun generateKeyPair(): StoredAdbKeyPair {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048, SecureRandom.getInstance("SHA1PRNG"))
        val keyPair = generator.generateKeyPair()

        return StoredAdbKeyPair(
            privateKey = keyPair.private,
            certificate = createCertificate(keyPair)
        )
    }

    @Suppress("DEPRECATION")
    private fun createCertificate(keyPair: KeyPair): Certificate {
        val owner = X500Name("CN=TV BOX Companion")
        val notBefore = Date()
        // TEN_YEARS_MILLIS is 86,400,000 ms per day times 365 times 10, which is 315,360,000,000
        // ms. Leap days are not counted, so expiry falls two or three days before the calendar
        // date ten years on.
        val notAfter = Date(System.currentTimeMillis() + TEN_YEARS_MILLIS)
        // The serial masks nextInt with Int.MAX_VALUE to clear the sign bit, so it is never
        // negative: -5 becomes 2147483643. Subject and issuer are the same name, which makes the
        // certificate self-signed.
        val info = X509CertInfo().apply {
            set(X509CertInfo.VERSION, CertificateVersion(CertificateVersion.V3))
            set(
                X509CertInfo.SERIAL_NUMBER,
                CertificateSerialNumber(Random().nextInt() and Int.MAX_VALUE)
            )
            set(X509CertInfo.ALGORITHM_ID, CertificateAlgorithmId(AlgorithmId.get("SHA512withRSA")))
            set(X509CertInfo.SUBJECT, CertificateSubjectName(owner))
            set(X509CertInfo.ISSUER, CertificateIssuerName(owner))
            set(X509CertInfo.VALIDITY, CertificateValidity(notBefore, notAfter))
            set(X509CertInfo.KEY, CertificateX509Key(keyPair.public))
        }
        val certificate = X509CertImpl(info)
        // Signing with the pair's own private key completes the self-signed certificate; its
        // encoded form is what loadOrCreate stores.
        certificate.sign(keyPair.private, "SHA512withRSA")
        return certificate
    }

    /**
     * Reverses encode for privateKey.encoded, which for an RSA key from KeyPairGenerator is
     * PKCS#8. Bad Base64 or bad key bytes throw, and loadOrCreate catches that and regenerates.
     */
    private fun decodePrivateKey(value: String): PrivateKey {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePrivate(PKCS8EncodedKeySpec(bytes))
    }

    private fun decodeCertificate(value: String): Certificate {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(bytes))
    }

    private fun encode(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)

    private companion object {
        const val KEY_PRIVATE = "private_key"
        const val KEY_CERTIFICATE = "certificate"
        const val TEN_YEARS_MILLIS = 86_400_000L * 365L * 10L
    }
}
