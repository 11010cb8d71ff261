/*
 * Pairs a single-count latch with an atomic JSON slot, so a waiting thread can block until another
 * thread stores a reply.
 */
package com.draradex.companion.data

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class PendingRequest {
    val latch: CountDownLatch = CountDownLatch(1)
    val value: AtomicReference<JSONObject?> = AtomicReference()
}
