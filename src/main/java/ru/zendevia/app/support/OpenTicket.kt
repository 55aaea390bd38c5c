/*
 * Holds one process-wide ticket id, volatile for cross-thread visibility.
 */
package ru.zendevia.app.support

/** Id открытого тикета, null — если ни один тикет не открыт. */
object OpenTicket {
    @Volatile var id: String? = null
}
