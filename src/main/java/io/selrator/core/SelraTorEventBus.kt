package io.selrator.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-process event bus: each emitted event reaches the handlers subscribed to its type, on the
 * emitting thread.
 */
object SelraTorEventBus {
    data class Event(val type: String, val properties: Map<String, Any?>)

    private class Subscription(val type: String, val handler: (Event) -> Unit)

    private val subscriptions = ConcurrentHashMap<String, Subscription>()

    /** Returns the id that unsubscribe takes. */
    fun subscribe(type: String, handler: (Event) -> Unit): String {
        val id = UUID.randomUUID().toString()
        subscriptions[id] = Subscription(type, handler)
        return id
    }

    fun unsubscribe(id: String) {
        subscriptions.remove(id)
    }

    fun emit(type: String, properties: Map<String, Any?> = emptyMap()) {
        val event = Event(type, properties)
        subscriptions.values.filter { it.type == type }.forEach { it.handler(event) }
    }
}
