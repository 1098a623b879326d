/*
 * Serializes suspend blocks by ascending priority number: each call enqueues its own item under
 * the mutex, publishes the queue head, suspends until that head is its item, runs, then dequeues
 * and publishes the next head.
 */
package com.unity3d.ads.core.domain.work

import java.util.PriorityQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadPriorityQueue {
    private val mutex = Mutex()
    private val queue = PriorityQueue<PriorityItem>(50, compareBy { it.priority })
    private val nextTurn = MutableStateFlow<PriorityItem?>(null)

    class PriorityItem(val priority: Int)

    suspend operator fun invoke(priority: Int, block: suspend () -> Unit) {
        val priorityItem = PriorityItem(priority)

        mutex.withLock {
            queue.add(priorityItem)
            nextTurn.value = queue.peek()
        }
        // Identity match, so equal priorities still take separate turns.
        nextTurn.first { it === priorityItem } // wait for our turn

        block()

        mutex.withLock {
            queue.remove(priorityItem)
            nextTurn.value = queue.peek()
        }
    }
}
