/*
 * Describes an APK update with checksum and notes; sizeMb turns 5242880 bytes into "5.0 MB".
 */
package com.draradex.companion.domain

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val apkSize: Long,
    val mandatory: Boolean,
    val notes: List<String>
) { val sizeMb: String get() = "%.1f MB".format(apkSize / 1024f / 1024f) }
