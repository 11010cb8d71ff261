/*
 * Holds a private key together with its certificate.
 */
package com.draradex.companion.adb

import java.security.PrivateKey
import java.security.cert.Certificate

internal data class StoredAdbKeyPair(
    val privateKey: PrivateKey,
    val certificate: Certificate
)
