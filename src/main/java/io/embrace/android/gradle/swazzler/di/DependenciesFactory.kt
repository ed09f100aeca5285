package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object DependenciesFactory {
    lateinit var context: Context
    val buildDataSender = BuildDataSender()
    val systemWrapper = SystemWrapper()
}

class BuildDataSender {
    fun send(url: String, body: ByteArray, headers: Map<String, String>) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        headers.forEach(connection::setRequestProperty)
        connection.outputStream.use { it.write(body) }
        if (connection.responseCode !in 200..299) throw IOException("POST $url answered ${connection.responseCode}")
    }
}

class SystemWrapper {
    fun getProperty(key: String): String? = System.getProperty(key)
}
