/*
 * DSL holders: dependency injection and the new installer default to on, while appId and apiToken
 * stay null until set.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.Project

open class SwazzlerExtension(project: Project) {
    var disableDependencyInjection = false
    var useNewDependencyInstaller = true
}

open class EmbraceExtension(project: Project) {
    var appId: String? = null
    var apiToken: String? = null
}
