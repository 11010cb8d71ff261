/*
 * Holds the package and activity names of an app. The empty() function returns a placeholder with
 * a Russian no-data label and a blank activity.
 */
package com.draradex.companion.domain

data class ForegroundApp(
    val packageName: String,
    val activity: String
) {
    companion object {
        fun empty() = ForegroundApp(packageName = "Нет данных", activity = "")
    }
}
