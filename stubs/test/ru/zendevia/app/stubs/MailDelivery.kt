/*
 * Stand-in for e-mail delivery: instead of sending a letter, the replacement server keeps the last
 * code "sent" to each address and prints one log line per letter:
 *   [mail] to someone@example.org: code 123456 (login)
 * A test reads it with ReplacementServer.lastCode(email); a person trying the app reads the line in
 * the start command's output.
 */
package ru.zendevia.app.stubs

object MailDelivery {
    private val last = mutableMapOf<String, String>()

    @Synchronized
    fun send(email: String, code: String, purpose: String) {
        last[email.trim().lowercase()] = code
        println("[mail] to $email: code $code ($purpose)")
    }

    @Synchronized
    fun lastCode(email: String): String? = last[email.trim().lowercase()]

    @Synchronized
    fun clear() = last.clear()
}
