@file:JvmName("SwazzlerPluginKt")

package io.embrace.android.gradle.swazzler.plugin

internal const val CONFIG_DEFAULT_FILE = "/config/default.yaml"
internal const val PROPERTY_KEY_ANDROID = "android"
internal const val EXTENSION_EMBRACE = "embrace"
internal const val EXTENSION_SWAZZLER = "swazzler"
/**
 * Plugin id that apply() waits for before configuring anything.
 */
internal const val ANDROID_APPLICATION_PLUGIN = "com.android.application"
