/*
 * Wires the plugin into the Android build once a plugin is applied, provides the click-listener
 * forwarding rule, and adds per-variant tasks that POST the minified mapping file to the symbol
 * store.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.*
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.instrumentation.ClassForwarderRule
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import org.gradle.api.*
import org.gradle.api.plugins.AppliedPlugin

class ApplyCallback(private val plugin: SwazzlerPlugin, private val project: Project) : Action<AppliedPlugin> {
    override fun execute(appliedPlugin: AppliedPlugin) {
        val android = project.extensions.getByName(PROPERTY_KEY_ANDROID) as AppExtension
        val context = plugin.initializeSwazzlerContext(project, isEnabled(project, "embrace.disableSwazzlingRules"))
        DependenciesFactory.context = context
        // The last argument is the negation of isEnabled for embrace.useTransformApi.
        plugin.registerSwazzling(context, android, project, !isEnabled(project, "embrace.useTransformApi"))
        project.afterEvaluate { plugin.onProjectEvaluated(context, it, android) }
    }
}

class ConfigProvider(context: Context) {
    /**
     * Returns one rule redirecting OnClickListener.onClick to the hook class when forwarderRules
     * is true, and an empty list otherwise.
     */
    fun provideClassForwarderRules(forwarderRules: Boolean) = listOfNotNull(
        ClassForwarderRule("android/view/View\$OnClickListener", "onClick", "(Landroid/view/View;)V", "io/embrace/android/sdk/Hooks")
            .takeIf { forwarderRules },
    )
}

class TaskRegistrationAction(
    private val context: Context,
    androidAppExtension: AppExtension,
    private val project: Project,
    private val buildReporter: BuildReporter,
) : Action<ApplicationVariant> {
    override fun execute(variant: ApplicationVariant) {
        // The task is registered lazily; for example, variant release yields uploadReleaseMapping,
        // and finalizedBy makes it run after assemble.
        val task = project.tasks.register("upload${variant.name.capitalize()}Mapping") { it.doLast { upload(variant) } }
        variant.assembleProvider.configure { it.finalizedBy(task) }
    }

    private fun upload(variant: ApplicationVariant) {
        // Null, and so a logged skip, when minification is off or when zero or several of the
        // listed mapping files exist.
        val mapping = variant.mappingFileProvider.takeIf { variant.buildType.isMinifyEnabled }?.get()?.singleOrNull { it.exists() }
            ?: return Logger.newLogger(javaClass).info("No mapping file for ${variant.name}.")
        val embrace = context.embraceExtension
        // Thrown outside the try, so a missing appId is not sent to the build reporter.
        val appId = embrace.appId ?: throw SwazzlerException("Set embrace { appId } to upload mappings.")
        try {
            val url = "${context.symbolStoreHost}/mapping/$appId/${variant.name}"
            // For host H, appId app12 and variant release, this POSTs to H/mapping/app12/release;
            // a null apiToken is sent as the text null.
            DependenciesFactory.buildDataSender.send(url, mapping.readBytes(), mapOf("X-Api-Token" to "${embrace.apiToken}"))
        } catch (e: Exception) {
            buildReporter.onException(e)
            throw SwazzlerException("Mapping upload failed.", e)
        }
    }
}
