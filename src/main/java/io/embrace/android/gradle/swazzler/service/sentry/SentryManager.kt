/*
 * Optional Sentry reporting, switched on only when the embrace.sentryDsn property is set, and
 * tagged with the plugin version and environment.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.di.SystemWrapper
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.sentry.Sentry
import org.gradle.api.Project
import wellenia.BuildConfig

object SentryManager {
    fun initializeForProject(project: Project) {
        val dsn = project.findProperty("embrace.sentryDsn") ?: return
        Sentry.init { it.dsn = "$dsn"; it.release = BuildConfig.VERSION; it.environment = BuildConfig.ENV }
    }

    fun getInstance() = this

    fun addBreadcrumb(msg: String) = Sentry.addBreadcrumb(msg)

    /**
     * The flush blocks for up to 5000 ms while queued events are sent.
     */
    fun sendException(e: Throwable) = Sentry.captureException(e).also { Sentry.flush(5000) }

    fun addStaticDataTags(project: Project, context: Context, android: AppExtension, systemWrapper: SystemWrapper) =
        BuildStaticDataCollector(project, context, android, systemWrapper).collect()?.forEach { Sentry.setTag(it.key, "${it.value}") }
}
