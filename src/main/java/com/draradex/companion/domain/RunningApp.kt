/*
 * Holds one running process as text fields, plus a display name and a health status with its
 * reason.
 */
package com.draradex.companion.domain

data class RunningApp(
    val pid: String,
    val user: String,
    val cpu: String,
    val memory: String,
    val name: String,
    val displayName: String,
    val healthStatus: String,
    val healthReason: String,
)
