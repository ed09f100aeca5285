/*
 * Drives the plugin end to end on ProjectBuilder projects. app builds a fresh project with extra
 * properties, applies this plugin and then AGP, and evaluates it. A local HTTP server records each
 * request in sent as path, token header and body. Standard output is captured for log checks, fake
 * builds interface proxies from a name-based answer, and listener generates a click-listener class
 * before and after instrumentation for byte-for-byte comparison.
 */
package io.embrace.android.gradle.swazzler

import com.android.build.api.transform.*
import com.android.build.api.variant.*
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.dsl.InstrumentationImpl
import com.sun.net.httpserver.HttpServer
import io.embrace.android.gradle.swazzler.di.DependenciesFactory.context
import io.embrace.android.gradle.swazzler.plugin.extension.*
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.*
import org.objectweb.asm.Opcodes.*
import java.io.*
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.zip.*
import kotlin.test.*

class PluginTest {
    private val sent = mutableListOf<String>()
    // Port 0 takes a free port; each request gets a 200 reply with no body (length -1).
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { sent += "${it.requestURI} ${it.requestHeaders["X-Api-Token"]} ${String(it.requestBody.readBytes())}"; it.sendResponseHeaders(200, -1) }
        start()
    }

    private fun app(vararg props: Pair<String, Any?>, configure: Project.() -> Unit = {}) = ProjectBuilder.builder().build().run {
        (listOf("embrace.baseUrl" to "http://127.0.0.1:${server.address.port}") + props).forEach { extensions.extraProperties.set(it.first, it.second) }
        pluginManager.apply("io.embrace.swazzler")
        // The swazzler extension is expected not to exist until the Android application plugin is
        // applied.
        assertNull(extensions.findByName("swazzler"))
        pluginManager.apply("com.android.application")
        android.compileSdkVersion(33)
        configure()
        (this as ProjectInternal).evaluate()
        this
    }

    private val Project.android get() = extensions.getByName("android") as AppExtension

    // Clears the shared buffer, runs block, and returns only what was printed during it.
    private fun output(block: () -> Unit) = printed.run { reset(); block(); "$this" }

    // Every call goes to answer by method name; a null answer for a primitive return type would
    // throw NullPointerException.
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>?) -> Any?) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a) } as T

    // The hooked form is exactly what SwazzleClassVisitor should emit: load slots 0 and 1, call
    // Hooks.onClick with the listener type prepended, and set max stack to 2.
    private fun listener(hooked: Boolean = false) = ClassWriter(0).run {
        visit(V11, ACC_PUBLIC, "L", null, "java/lang/Object", arrayOf("android/view/View\$OnClickListener"))
        visitMethod(ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null).apply {
            if (hooked) listOf(0, 1).forEach { visitVarInsn(ALOAD, it) }.also { visitMethodInsn(INVOKESTATIC, "io/embrace/android/sdk/Hooks", "onClick", "(Landroid/view/View\$OnClickListener;Landroid/view/View;)V", false) }
            visitInsn(RETURN)
            visitMaxs(if (hooked) 2 else 0, 2)
        }
        toByteArray()
    }

    @Test
    fun logLevelCheckpointsAndRulesSwitch() {
        assertContains(output { app("embrace.logLevel" to "info", "embrace.testCheckpoints" to "true", "embrace.disableSwazzlingRules" to "true") }, "AGP ASM")
        // Each project gets a fresh root, so the file holds exactly one marker.
        assertEquals("started\n", File(context.project.rootDir, "build/test-checkpoints.txt").readText())
        assertFalse(context.shouldPerformSwazzling())
    }

    @Test
    fun asmPathSwazzlesListeners() {
        lateinit var variant: Variant
        val project = app { extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variant = it } }
        // Locking builds the registered visitor factories; index 0 is expected to be this
        // plugin's.
        val instrumentation = (variant.instrumentation as InstrumentationImpl).apply { configureAndLockAsmClassesVisitors(project.objects, ASM9) }
        val factory = instrumentation.registeredProjectClassesVisitors[0]
        assertContentEquals(listener(true), ClassWriter(0).also { ClassReader(listener()).accept(factory.createClassVisitor(fake { _, _ -> null }, it), 0) }.toByteArray())
    }

    @Test
    fun transformPathAndKnownIssues() {
        val project = app("embrace.useTransformApi" to "true")
        val dir = project.projectDir
        File(dir, "L.class").writeBytes(listener())
        ZipOutputStream(File(dir, "j").outputStream()).use { it.putNextEntry(ZipEntry("L.class")); it.write(listener()) }
        // Gives an input its name and a file under the project directory; the empty name makes the
        // project directory itself the directory input.
        val content = { name: String -> { m: String, _: Any? -> mapOf("getName" to name, "getFile" to File(dir, name))[m] } }
        val input = fake<TransformInput> { m, _ -> listOf(if (m == "getJarInputs") fake<JarInput>(content("j")) else fake<DirectoryInput>(content(""))) }
        // Outputs land at o plus the input name: o for the directory and oj for the jar.
        val output = fake<TransformOutputProvider> { _, a -> File(dir, "o${a?.get(0)}") }
        // transforms[0] is expected to be the swazzle transform; the invocation answers only
        // getInputs and getOutputProvider.
        project.android.transforms[0].transform(fake { m, _ -> mapOf("getInputs" to listOf(input), "getOutputProvider" to output)[m] })
        assertContentEquals(listener(true), File(dir, "o/L.class").readBytes())
        assertContentEquals(listener(true), ZipInputStream(File(dir, "oj").inputStream()).run { nextEntry; readBytes() })
        val listeners = (project.gradle as GradleInternal).buildListenerBroadcaster
        // The cause of the failure carries the checked name, so the known-issue warning must be
        // printed.
        assertContains(output { listeners.buildFinished(BuildResult(project.gradle, Exception(Exception("IronSource")))) }, "useTransformApi")
    }

    @Test
    fun dependencyInstallers() {
        assertEquals("5.5.4", app().configurations.getByName("implementation").dependencies.single().version)
        val old = app { extensions.getByType(SwazzlerExtension::class.java).useNewDependencyInstaller = false }.configurations
        // Resolution may fail, so its result is ignored; the check covers only the dependency
        // added just before resolving.
        runCatching { old.getByName("debugRuntimeClasspath").resolve() }
        assertEquals("sdk", old.getByName("debugRuntimeClasspath").dependencies.single().name)
    }

    @Test
    fun uploadsMappingAndReportsBuildDataAndErrors() {
        val project = app {
            extensions.configure(EmbraceExtension::class.java) { it.appId = "app12"; it.apiToken = "token" }
            android.buildTypes.getByName("release").isMinifyEnabled = true
        }
        // The first request carries the static build data, and its JSON keeps the collector's key
        // order.
        assertContains(sent.removeAt(0), "\"appId\":\"app12\",\"variants\":[\"debug\",\"release\"]")
        File(project.buildDir, "outputs/mapping/release/mapping.txt").apply { parentFile.mkdirs() }.writeText("a")
        project.tasks.getByName("uploadReleaseMapping").run { actions.forEach { it.execute(this) } }
        // Exactly one request is expected: the path, the token header list, then the mapping body.
        assertEquals(listOf("/mapping/app12/release [token] a"), sent)
        // A task already named uploadReleaseMapping must make evaluation fail with a
        // SwazzlerException as its cause.
        assertIs<SwazzlerException>(assertFails { app { tasks.register("uploadReleaseMapping") } }.cause)
        // Build-data posts carry no headers, so the token shows as null.
        assertContains(sent.last(), "build-data null {\"error\"")
    }

    companion object {
        private val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
    }
}
