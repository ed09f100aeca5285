/*
 * Adds the SDK artifact to the app in one of two ways. installDependencies adds it to the
 * implementation configuration up front unless injection is disabled. DependencyManager adds it to
 * a runtime or compile classpath just before that configuration resolves.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import org.gradle.api.Project
import org.gradle.api.artifacts.*
import wellenia.BuildConfig

fun getInstallStrategies() = mapOf("implementation" to "io.embrace.android:sdk:${BuildConfig.VERSION}")

fun installDependencies(project: Project, configuration: SwazzlerConfiguration, strategies: Map<String, String>) {
    if (!configuration.isDependencyInjectionDisabled) strategies.forEach(project.dependencies::add)
}

class DependencyManager(private val context: Context) : DependencyResolutionListener {
    override fun beforeResolve(dependencies: ResolvableDependencies) {
        val project = context.project
        // Matches by identity with the set being resolved, for example debugRuntimeClasspath;
        // other configurations are left alone.
        project.configurations.find { it.incoming === dependencies && it.name.matches(Regex(".*(Runtime|Compile)Classpath")) }
            ?.dependencies?.addAll(getInstallStrategies().values.map(project.dependencies::create))
    }

    override fun afterResolve(dependencies: ResolvableDependencies) = Unit
}
