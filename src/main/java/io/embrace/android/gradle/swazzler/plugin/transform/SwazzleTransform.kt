/*
 * Legacy Transform API pass over the classes of the whole project and its dependencies. Because it
 * is non-incremental, it clears all output and rewrites every directory and jar input. It runs
 * swazzle on .class files when rules exist and copies everything else byte for byte.
 */
package io.embrace.android.gradle.swazzler.plugin.transform

import com.android.build.api.transform.*
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.instrumentation.swazzle
import io.embrace.android.gradle.swazzler.plugin.ConfigProvider
import java.io.File
import java.util.zip.*

class SwazzleTransform(private val context: Context, baseExtension: BaseExtension) : Transform() {
    override fun getName() = "embraceSwazzler"
    override fun getInputTypes() = TransformManager.CONTENT_CLASS
    override fun getScopes() = TransformManager.SCOPE_FULL_PROJECT
    override fun isIncremental() = false

    override fun transform(invocation: TransformInvocation) {
        // Empty when swazzling rules are disabled, which turns process into a plain copy.
        val rules = ConfigProvider(context).provideClassForwarderRules(context.shouldPerformSwazzling())
        val process = { name: String, bytes: ByteArray -> if (rules.isNotEmpty() && name.endsWith(".class")) swazzle(bytes, rules) else bytes }
        // Without this, outputs of classes removed since the last run would remain.
        val output = invocation.outputProvider.apply { deleteAll() }
        for (input in invocation.inputs) {
            for (dir in input.directoryInputs) {
                val dest = output.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                for (file in dir.file.walk().filter { it.isFile }) {
                    // Keeps each file's path relative to its input root, creating package
                    // directories as needed.
                    File(dest, file.toRelativeString(dir.file)).apply { parentFile.mkdirs() }.writeBytes(process(file.name, file.readBytes()))
                }
            }
            for (jar in input.jarInputs) {
                val dest = output.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR).apply { parentFile.mkdirs() }
                ZipOutputStream(dest.outputStream()).use { out ->
                    ZipFile(jar.file).use { zip ->
                        for (entry in zip.entries()) if (!entry.isDirectory) {
                            // Directory entries are skipped and each entry is copied by name only,
                            // so times and other entry metadata are not kept.
                            out.putNextEntry(ZipEntry(entry.name))
                            out.write(process(entry.name, zip.getInputStream(entry).readBytes()))
                        }
                    }
                }
            }
        }
    }
}
