package io.embrace.android.gradle.swazzler.util

object FileUtils {
    fun readFileFromResources(path: String) = FileUtils::class.java.getResource(path)!!.readText()
}
