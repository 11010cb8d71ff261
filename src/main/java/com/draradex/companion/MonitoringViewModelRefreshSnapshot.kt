/*
 * Delegates to collectSnapshot and returns its snapshot unchanged.
 */
package com.draradex.companion

import com.draradex.companion.domain.MetricSnapshot

internal suspend fun MonitoringViewModel.refreshSnapshot(): MetricSnapshot = collectSnapshot()
