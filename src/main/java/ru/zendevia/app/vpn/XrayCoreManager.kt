package ru.zendevia.app.vpn

import android.content.Context
import java.io.File
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Запуск xray-ядра через libv2ray.
 *
 * Копирует geoip/geosite из assets во internal storage при первом
 * запуске, инициализирует core env и стартует контроллер.
 */
object XrayCoreManager {

    private var controller: CoreController? = null
    private var envInitialized = false

    private fun ensureAssetsExtracted(context: Context) {
        for (name in listOf("geoip.dat", "geosite.dat")) {
            val dst = File(context.filesDir, name)
            // Existing files are never overwritten, so updated assets or a copy cut short by a
            // crash stay until deleted.
            if (dst.exists()) continue
            context.assets.open(name).use { input ->
                dst.outputStream().use { output -> input.copyTo(output) }
            }
        }
    }

    fun start(context: Context, configJson: String, callback: CoreCallbackHandler) {
        if (!envInitialized) {
            ensureAssetsExtracted(context)
            Libv2ray.initCoreEnv(context.filesDir.absolutePath, "")
            // Set only after both steps succeed, so a failure retries them next start; stop never
            // resets it.
            envInitialized = true
        }
        val c = Libv2ray.newCoreController(callback)
        c.startLoop(configJson, 0)
        controller = c

    }

    fun stop() {
        // Ошибки остановки игнорируются, контроллер сбрасывается в любом случае
        runCatching { controller?.stopLoop() }
        controller = null
    }
}
