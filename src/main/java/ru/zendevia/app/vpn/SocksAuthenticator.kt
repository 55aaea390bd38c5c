/*
 * Supplies one fixed user name and password to any java.net authentication request, such as a
 * SOCKS proxy login.
 */
package ru.zendevia.app.vpn

import java.net.Authenticator
import java.net.PasswordAuthentication

class SocksAuthenticator(private val user: String, private val pass: String) : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication {
        // A new char array is built from the stored string on each call.
        return PasswordAuthentication(user, pass.toCharArray())
    }
}
