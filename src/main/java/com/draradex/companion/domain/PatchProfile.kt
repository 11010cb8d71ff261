/*
 * Pairs a patch id and title with its list of ADB command strings.
 */
package com.draradex.companion.domain

data class PatchProfile(
    val id: String,
    val title: String,
    val adbCommands: List<String>,
)
