/*
 * Summarizes one named resource in megabytes and derives the used and free shares of the total.
 */
package com.draradex.companion.domain

data class ResourceSummary(
    val title: String,
    val usedMb: Long,
    val freeMb: Long,
    val totalMb: Long,
) {
    /**
     * A fraction in 0..1, not a percent: 512 of 2048 MB gives 0.25, and a zero total yields 0
     * rather than dividing by zero.
     */
    val usedPercent: Float
        get() = if (totalMb > 0) (usedMb.toFloat() / totalMb.toFloat()).coerceIn(0f, 1f) else 0f

    val freePercent: Float
        get() = if (totalMb > 0) (freeMb.toFloat() / totalMb.toFloat()).coerceIn(0f, 1f) else 0f

    companion object {
        fun empty(title: String): ResourceSummary =
            ResourceSummary(
                title = title,
                usedMb = 0L,
                freeMb = 0L,
                totalMb = 0L
            )
    }
}
