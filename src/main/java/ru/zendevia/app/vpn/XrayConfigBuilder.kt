package ru.zendevia.app.vpn

import ru.zendevia.app.data.VpnServer

/** Строит Xray config.json по VLESS+WebSocket+TLS. */
object XrayConfigBuilder {

    /**
     * host, userUuid and wsPath are inserted as-is, with no JSON escaping, so they must not
     * contain quotes or backslashes. The host is also the TLS server name that the certificate is
     * checked against. With [russianDirect] the Russian domains of geosite.dat (category-ru) go
     * to the direct outbound ahead of the proxy rule.
     */
    fun build(server: VpnServer, userUuid: String, wsPath: String = "/zendevia", russianDirect: Boolean = false): String {
        // The local SOCKS inbound listens only on loopback port 10808 with UDP. The last routing
        // rule sends all other TCP and UDP traffic to the proxy outbound. tun2socks hands the core
        // bare IPs, so the domain rule needs the inbound to sniff the domain from HTTP and TLS.
        val sniffing = if (russianDirect) {
            """,
              "sniffing": { "enabled": true, "destOverride": ["http", "tls"] }"""
        } else ""
        val directRule = if (russianDirect) {
            """{ "type": "field", "outboundTag": "direct", "domain": ["geosite:category-ru"] },
              """
        } else ""
        return """
        {
          "log": { "loglevel": "warning" },
          "inbounds": [
            {
              "tag": "socks-in",
              "port": 10808,
              "listen": "127.0.0.1",
              "protocol": "socks",
              "settings": { "udp": true }$sniffing
            }
          ],
          "outbounds": [
            {
              "tag": "proxy",
              "protocol": "vless",
              "settings": {
                "vnext": [
                  {
                    "address": "${server.host}",
                    "port": ${server.port},
                    "users": [
                      {
                        "id": "$userUuid",
                        "encryption": "none"
                      }
                    ]
                  }
                ]
              },
              "streamSettings": {
                "network": "ws",
                "security": "tls",
                "tlsSettings": {
                  "serverName": "${server.host}",
                  "allowInsecure": false
                },
                "wsSettings": {
                  "path": "$wsPath"
                }
              }
            },
            {
              "tag": "direct",
              "protocol": "freedom"
            }
          ],
          "routing": {
            "rules": [
              $directRule{ "type": "field", "outboundTag": "proxy", "network": "tcp,udp" }
            ]
          }
        }
        """.trimIndent()
    }
}
