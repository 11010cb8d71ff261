/*
 * Maps a direction sign to one WebOS volume step, treating zero as up.
 */
package com.draradex.companion

private suspend fun changeWebOsVolume(model: MonitoringViewModel, direction: Int) {
    if (direction >= 0) model.webOsRepository.volumeUp() else model.webOsRepository.volumeDown()
}
