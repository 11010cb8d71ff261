/*
 * Adapts the libadb connection manager to the app. It serves the key pair loaded from
 * `AdbKeyStore` and a fixed device name. It also reports the device's SDK level and sets
 * unauthorised connections to throw.
 */
package com.draradex.companion.adb

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.security.PrivateKey
import java.security.cert.Certificate

internal class TvBoxAdbConnectionManager(
    private val context: Context,
    private val keyStore: AdbKeyStore
) : AbsAdbConnectionManager() {
    /**
     * Loaded once when the manager is built, so changes to the key store only apply to later
     * instances.
     */
    private val pair = keyStore.loadOrCreate()

    init {
        setApi(Build.VERSION.SDK_INT)
        setThrowOnUnauthorised(true)
    }

    override fun getPrivateKey(): PrivateKey = pair.privateKey

    override fun getCertificate(): Certificate = pair.certificate

    override fun getDeviceName(): String = "TV BOX Companion"
}
