/*
 * At application start, installs Conscrypt at position 1 so it takes priority over every other
 * security provider.
 */
package com.draradex.companion

import android.app.Application

import java.security.Security

import org.conscrypt.Conscrypt

class TvBoxCompanionApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.insertProviderAt(Conscrypt.newProvider(), 1)
    }
}
