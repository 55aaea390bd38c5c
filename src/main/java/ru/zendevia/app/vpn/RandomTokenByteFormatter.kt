/*
 * Turns one byte into two lowercase hex digits: -1 gives ff, 10 gives 0a.
 */
package ru.zendevia.app.vpn

internal object RandomTokenByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return String.format("%02x", value)
    }
}
