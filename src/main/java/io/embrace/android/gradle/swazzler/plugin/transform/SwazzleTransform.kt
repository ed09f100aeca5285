package io.embrace.android.gradle.swazzler.plugin.transform

import com.android.build.api.transform.*
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.instrumentation.swazzle
import io.embrace.android.gradle.swazzler.plugin.ConfigProvider
import java.io.File
import java.util.zip.*

class SwazzleTransform(private val context: Context, private val baseExtension: BaseExtension) : Transform() {
    override fun getName() = "embraceSwazzler"
    override fun getInputTypes(): Set<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT
    override fun isIncremental() = false

    override fun transform(invocation: TransformInvocation) {
        val rules = ConfigProvider(context).provideClassForwarderRules(context.shouldPerformSwazzling())
        val process = { name: String, bytes: ByteArray -> if (name.endsWith(".class")) swazzle(bytes, rules) else bytes }
        val output = invocation.outputProvider
        output.deleteAll()
        invocation.inputs.forEach { input ->
            input.directoryInputs.forEach { dir ->
                val dest = output.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                dir.file.walk().filter { it.isFile }.forEach {
                    val target = File(dest, it.relativeTo(dir.file).path)
                    target.parentFile.mkdirs()
                    target.writeBytes(process(it.name, it.readBytes()))
                }
            }
            input.jarInputs.forEach { jar ->
                val dest = output.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                dest.parentFile.mkdirs()
                ZipFile(jar.file).use { zip ->
                    ZipOutputStream(dest.outputStream()).use { out ->
                        zip.entries().asSequence().filter { !it.isDirectory }.forEach {
                            out.putNextEntry(ZipEntry(it.name))
                            out.write(process(it.name, zip.getInputStream(it).readBytes()))
                        }
                    }
                }
            }
        }
    }
}
