package com.draradex.companion

/**
 * Millisecond timeouts: temperature reads get a shorter budget than a monitoring pass.
 */
private const val MONITORING_TIMEOUT_MS = 6_000L

private const val TEMPERATURE_TIMEOUT_MS = 2_500L

/**
 * Key strings: renaming one orphans any value saved under the old key.
 */
private const val KEY_SELECTED_BOX_ID = "selected_box_id"

private const val KEY_CONNECTION_MODE = "connection_mode"

private const val KEY_MANUAL_ADDRESS = "manual_address"

private const val KEY_MANUAL_PORT = "manual_port"

private const val KEY_PAIRING_PORT = "pairing_port"

private const val KEY_CONNECT_ON_START = "connect_on_start"

private const val KEY_MI_SOUND_BANDS = "mi_sound_bands"

private const val KEY_SELECTED_CPU_SENSOR = "selected_cpu_sensor"

private const val KEY_SELECTED_GPU_SENSOR = "selected_gpu_sensor"

private const val KEY_SELECTED_MEMORY_SENSOR = "selected_memory_sensor"

private const val CONNECT_COOLDOWN_MS = 3_000L
