/*
 * Shared constants and Gradle-property readers: the extension and plugin ids, the bundled config
 * path, and flags read from properties prefixed with embrace.
 */
@file:JvmName("SwazzlerPluginKt")

package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.Project
import org.gradle.api.logging.LogLevel.*

internal const val CONFIG_DEFAULT_FILE = "/config/default.yaml"
internal const val PROPERTY_KEY_ANDROID = "android"
internal const val EXTENSION_EMBRACE = "embrace"
internal const val EXTENSION_SWAZZLER = "swazzler"
internal const val ANDROID_APPLICATION_PLUGIN = "com.android.application"

/**
 * Gives true only for the exact string "true"; any other value, or an absent property, counts as
 * false.
 */
internal fun isEnabled(project: Project, key: String) = project.findProperty(key) == "true"

/**
 * Case-insensitive match, so embrace.logLevel=info gives INFO; a missing property becomes "null"
 * and, like any unknown value, falls back to WARN.
 */
internal fun getLogLevel(project: Project) = listOf(DEBUG, INFO, WARN, ERROR)
    .find { it.name.equals("${project.findProperty("embrace.logLevel")}", true) } ?: WARN

internal fun isTestCheckpointsEnabled(project: Project) = isEnabled(project, "embrace.testCheckpoints")

internal fun isCollectBuildDataDisabled(project: Project) = isEnabled(project, "embrace.disableCollectBuildData")

internal fun getBaseUrl(project: Project) = project.findProperty("embrace.baseUrl")?.toString()
