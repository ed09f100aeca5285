/*
 * Reads a classpath resource as text; a missing resource throws NullPointerException.
 */
package io.embrace.android.gradle.swazzler.util

object FileUtils {
    fun readFileFromResources(path: String) = javaClass.getResource(path)!!.readText()
}
