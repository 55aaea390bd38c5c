/*
 * Binds Kotlin to native tunnel functions, loading the hev-socks5-tunnel library when the object
 * is first used.
 */
package hev.htproxy

object TProxyService {
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    external fun TProxyStartService(configPath: String, fd: Int): Boolean
    external fun TProxyStopService(): Boolean
    external fun TProxyGetStats(): LongArray?
    external fun TProxyIsRunning(): Boolean
}
