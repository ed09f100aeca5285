/*
 * Freezes the two dependency-installation flags of a SwazzlerExtension; buildFrom copies them at
 * call time, so later edits to the extension are not seen.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

class SwazzlerConfiguration(val isDependencyInjectionDisabled: Boolean, private val useNewInstaller: Boolean) {
    fun shouldUseNewDependencyInstaller() = useNewInstaller

    companion object {
        fun buildFrom(project: Project, extension: SwazzlerExtension) =
            SwazzlerConfiguration(extension.disableDependencyInjection, extension.useNewDependencyInstaller)
    }
}
