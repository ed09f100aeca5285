/*
 * Sends build telemetry as JSON to the /build-data path of the symbol-store host: static data
 * collected once, and the text of exceptions. Every send catches its own failure and only logs a
 * warning, so reporting never breaks the build.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.android.Version
import com.android.build.gradle.AppExtension
import groovy.json.JsonOutput
import io.embrace.android.gradle.swazzler.*
import io.embrace.android.gradle.swazzler.di.*
import org.gradle.api.Project
import wellenia.BuildConfig

class BuildReporterFactory(private val context: Context, private val sender: BuildDataSender) {
    fun buildReporter(project: Project) = BuildReporter("${context.symbolStoreHost}/build-data", sender)
}

class BuildReporter(private val url: String, private val sender: BuildDataSender) {
    private var staticData = mapOf<String, Any?>()

    fun setBuildStaticData(data: Map<String, Any?>) { staticData = data }

    /**
     * Called before setBuildStaticData, this posts an empty object.
     */
    fun reportStaticData() = send(staticData)

    /**
     * The error value is the throwable's toString, which is the class name plus the message.
     */
    fun onException(e: Throwable) = send(mapOf("error" to "$e"))

    private fun send(data: Map<String, Any?>) = try {
        sender.send(url, JsonOutput.toJson(data).toByteArray())
    } catch (e: Exception) {
        Logger.newLogger(javaClass).warn("Could not send build data to $url: $e")
    }
}

class BuildStaticDataCollector(
    private val project: Project,
    private val context: Context,
    private val androidAppExtension: AppExtension,
    private val systemWrapper: SystemWrapper,
) {
    /**
     * Variants are read when collect runs, so only variants already created appear; missing system
     * properties become null.
     */
    fun collect(): Map<String, Any?>? = mapOf(
        "pluginVersion" to BuildConfig.VERSION,
        "gradleVersion" to project.gradle.gradleVersion,
        "agpVersion" to Version.ANDROID_GRADLE_PLUGIN_VERSION,
        "os" to systemWrapper.getProperty("os.name"),
        "javaVersion" to systemWrapper.getProperty("java.version"),
        "appId" to context.embraceExtension.appId,
        "variants" to androidAppExtension.applicationVariants.map { it.name },
    )
}
