/*
 * Process-wide singletons: the Context, which must be assigned before use, plus one HTTP POST
 * sender and one system-property reader.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Context
import java.io.IOException
import java.net.*

object DependenciesFactory {
    lateinit var context: Context
    val buildDataSender = BuildDataSender()
    val systemWrapper = SystemWrapper()
}

class BuildDataSender {
    fun send(url: String, body: ByteArray, headers: Map<String, String> = mapOf()) = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        headers.forEach(::setRequestProperty)
        outputStream.use { it.write(body) }
        // Reading responseCode completes the exchange; any status outside 200..299, such as 404,
        // becomes an IOException.
        if (responseCode !in 200..299) throw IOException("POST $url answered $responseCode")
    }
}

class SystemWrapper {
    fun getProperty(key: String): String? = System.getProperty(key)
}
