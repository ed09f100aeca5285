/*
 * Shared build state and logging. Context bundles the config store, project, flags and extensions
 * that later steps read, and swazzlerConfiguration is assigned after construction. Logger filters
 * messages through one level shared by every instance, then prints the ones that pass at LIFECYCLE
 * or higher so they show in default Gradle output.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.ConfigStore
import io.embrace.android.gradle.swazzler.plugin.extension.*
import org.gradle.api.Project
import org.gradle.api.logging.*
import org.gradle.api.logging.LogLevel.*

class Context(
    val configStore: ConfigStore,
    val project: Project,
    val disableSwazzlingRules: Boolean,
    val swazzlerExtension: SwazzlerExtension,
    val embraceExtension: EmbraceExtension,
) {
    // Must be assigned before the first read; reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var swazzlerConfiguration: SwazzlerConfiguration
    val symbolStoreHost get() = configStore.get("embrace", "services", "symbol-store", "host")

    fun shouldPerformSwazzling() = !disableSwazzlingRules
}

class SwazzlerException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class Logger<T>(private val logger: org.gradle.api.logging.Logger) {
    fun debug(msg: String) = log(DEBUG, msg)
    fun info(msg: String) = log(INFO, msg)
    fun warn(msg: String) = log(WARN, msg)

    /**
     * Example: with the level set to INFO, info passes and prints at LIFECYCLE, while debug is
     * dropped.
     */
    private fun log(level: LogLevel, msg: String) { if (level >= logLevel) logger.log(maxOf(level, LIFECYCLE), msg) }

    companion object {
        private var logLevel = WARN

        fun newLogger(clazz: Class<*>) = Logger<Any>(Logging.getLogger(clazz))

        fun setEmbraceLogLevel(level: LogLevel) { logLevel = level }
    }
}
