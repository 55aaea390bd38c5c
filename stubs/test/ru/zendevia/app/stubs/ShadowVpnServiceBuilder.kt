/*
 * Stand-in for the TUN device behind android.net.VpnService.Builder: a Robolectric shadow,
 * registered in src/test/resources/robolectric.properties. Under Robolectric the real addAddress,
 * addRoute and addDnsServer fail (InetAddress.parseNumericAddress is not in the JDK) and establish
 * needs the system's VPN service. This shadow records what the service asks for (addresses, routes,
 * DNS servers, disallowed applications, each checked as the real Builder checks it) and makes
 * establish() return a descriptor of a fresh file standing in for the TUN interface. The last
 * established builder is kept in [ShadowVpnServiceBuilder.lastEstablished] for tests.
 */
package ru.zendevia.app.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    /** "address/prefix" entries, in the order added. */
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    /** The descriptor establish() handed out; null before it. */
    var tun: ParcelFileDescriptor? = null
        private set

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "${numeric(address)}/${prefix(address, prefixLength)}"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "${numeric(address)}/${prefix(address, prefixLength)}"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += numeric(address)
        return realBuilder
    }

    /** As the real Builder: an app that is not installed throws NameNotFoundException. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApplications += packageName
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val file = File.createTempFile("tun", null, dir)
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        tun = fd
        lastEstablished = this
        return fd
    }

    /** A numeric IPv4 or IPv6 address, as InetAddress.parseNumericAddress demands. */
    private fun numeric(address: String): String {
        require(address.matches(Regex("[0-9.]+|[0-9a-fA-F:]+")) && address.isNotEmpty()) { "Bad address: $address" }
        return address
    }

    private fun prefix(address: String, prefixLength: Int): Int {
        val max = if (address.contains(':')) 128 else 32
        require(prefixLength in 0..max) { "Bad prefix length $prefixLength" }
        return prefixLength
    }

    companion object {
        /** The builder whose establish() ran last. */
        @JvmStatic
        var lastEstablished: ShadowVpnServiceBuilder? = null
    }
}
