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
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { sent += "${it.requestURI} ${it.requestHeaders["X-Api-Token"]} ${String(it.requestBody.readBytes())}"; it.sendResponseHeaders(200, -1) }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    private fun app(vararg props: Pair<String, Any?>, configure: Project.() -> Unit = {}) = ProjectBuilder.builder().build().run {
        (listOf("embrace.baseUrl" to url) + props).forEach { extensions.extraProperties.set(it.first, it.second) }
        listOf("com.android.application", "io.embrace.swazzler").forEach(pluginManager::apply)
        android.compileSdkVersion(33)
        android.namespace = "com.example.app"
        configure()
        (this as ProjectInternal).evaluate()
        this
    }

    private val Project.android get() = extensions.getByType(AppExtension::class.java)

    private fun output(block: () -> Unit) = printed.run { reset(); block(); "$this" }

    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a) } as T

    /** A click listener class; with [hooked], as swazzling should leave it. */
    private fun listener(hooked: Boolean = false, type: String = "android/view/View\$OnClickListener") = ClassWriter(0).run {
        visit(V11, ACC_PUBLIC, "L", null, "java/lang/Object", arrayOf(type))
        visitMethod(ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null).apply {
            if (hooked) listOf(0, 1).forEach { visitVarInsn(ALOAD, it) }
            if (hooked) visitMethodInsn(INVOKESTATIC, "io/embrace/android/sdk/Hooks", "onClick", "(L$type;Landroid/view/View;)V", false)
            visitInsn(RETURN)
            visitMaxs(if (hooked) 2 else 0, 2)
        }
        toByteArray()
    }

    private fun Project.sdk(configuration: String) = configurations.getByName(configuration).run {
        runCatching { resolve() }
        allDependencies.any { "${it.group}:${it.name}:${it.version}" == "io.embrace.android:sdk:5.5.4" }
    }

    private fun Project.execute(task: String) = tasks.getByName(task).run { actions.forEach { it.execute(this) } }

    @Test
    fun configuresOnceAndroidIsApplied() = ProjectBuilder.builder().build().run {
        pluginManager.apply("io.embrace.swazzler")
        assertNull(extensions.findByName("swazzler"))
        pluginManager.apply("com.android.application")
        assertNotNull(extensions.findByName("embrace"))
    }

    @Test
    fun configLogLevelAndCheckpoints() {
        app("embrace.baseUrl" to null, "embrace.disableCollectBuildData" to "true")
        assertEquals("http://localhost:8080", context.symbolStoreHost)
        assertContains(output { app("embrace.logLevel" to "info", "embrace.testCheckpoints" to "true") }, "Using WebObject ASM")
        assertEquals(url, context.symbolStoreHost)
        assertEquals("started\n", File(context.project.rootDir, "build/test-checkpoints.txt").readText())
        assertEquals("", output { assertFalse(File(app().rootDir, "build").exists()) })
    }

    @Test
    fun asmPathSwazzlesListeners() {
        lateinit var variant: Variant
        val project = app { extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variant = it } }
        val instrumentation = variant.instrumentation as InstrumentationImpl
        instrumentation.configureAndLockAsmClassesVisitors(project.objects, ASM9)
        val factory = instrumentation.registeredProjectClassesVisitors[0]
        val run = { it: ByteArray -> ClassWriter(0).also { w -> ClassReader(it).accept(factory.createClassVisitor(fake(), w), 0) }.toByteArray() }
        assertContentEquals(listener(true), run(listener()))
        assertContentEquals(listener(type = "java/lang/Runnable"), run(listener(type = "java/lang/Runnable")))
    }

    @Test
    fun transformPathSwazzlesDirectoriesAndJars() {
        fun transform(vararg props: Pair<String, Any?>): ByteArray {
            val dir = kotlin.io.path.createTempDirectory().toFile()
            File(dir, "a.txt").writeText("text")
            File(dir, "L.class").writeBytes(listener())
            val jar = File(dir, "j")
            ZipOutputStream(jar.outputStream()).use { it.putNextEntry(ZipEntry("L.class")); it.write(listener()) }
            val content = { file: File -> { m: String, _: Any? -> mapOf("getName" to file.name, "getFile" to file)[m] } }
            val input = fake<TransformInput> { m, _ -> listOf(if (m == "getJarInputs") fake<JarInput>(content(jar)) else fake<DirectoryInput>(content(dir))) }
            val output = fake<TransformOutputProvider> { _, a -> File(dir, "o${a?.get(0)}") }
            app("embrace.useTransformApi" to "true", *props).android.transforms[0]
                .transform(fake { m, _ -> mapOf("getInputs" to listOf(input), "getOutputProvider" to output)[m] })
            assertEquals("text", File(dir, "o${dir.name}/a.txt").readText())
            val jarClass = ZipFile(File(dir, "oj")).run { getInputStream(getEntry("L.class")).readBytes() }
            return File(dir, "o${dir.name}/L.class").readBytes().also { assertContentEquals(it, jarClass) }
        }
        assertContentEquals(listener(true), transform())
        assertContentEquals(listener(), transform("embrace.disableSwazzlingRules" to "true"))
    }

    @Test
    fun knownIssuesWarnAboutIronSource() {
        val gradle = app("embrace.useTransformApi" to "true").gradle
        val listeners = (gradle as GradleInternal).buildListenerBroadcaster
        assertContains(output { listeners.buildFinished(BuildResult(gradle, Exception(Exception("com.ironsource.Sdk")))) }, "useTransformApi")
        assertEquals("", output { listeners.buildFinished(BuildResult(gradle, null)) })
    }

    @Test
    fun dependencyInstallers() {
        val app = { configure: SwazzlerExtension.() -> Unit -> app { extensions.configure(SwazzlerExtension::class.java, configure) } }
        assertTrue(app {}.sdk("implementation"))
        val old = app { useNewDependencyInstaller = false }
        assertFalse(old.sdk("implementation"))
        assertTrue(old.sdk("debugRuntimeClasspath"))
        for (new in listOf(true, false)) {
            val log = output { assertFalse(app { disableDependencyInjection = true; useNewDependencyInstaller = new }.sdk("debugRuntimeClasspath")) }
            assertEquals(!new, "injection is disabled" in log)
        }
    }

    @Test
    fun uploadsMappingPerVariant() {
        val project = app("embrace.disableCollectBuildData" to "true") {
            extensions.configure(EmbraceExtension::class.java) { it.appId = "app12"; it.apiToken = "token" }
            android.buildTypes.getByName("release").isMinifyEnabled = true
        }
        project.execute("uploadDebugMapping")
        File(project.buildDir, "outputs/mapping/release/mapping.txt").apply { parentFile.mkdirs() }.writeText("a -> b")
        project.execute("uploadReleaseMapping")
        assertEquals(listOf("/mapping/app12/release [token] a -> b"), sent)
        context.embraceExtension.appId = null
        assertContains("${assertFails { project.execute("uploadReleaseMapping") }.message}", "appId")
    }

    @Test
    fun reportsBuildData() {
        app { extensions.getByType(EmbraceExtension::class.java).appId = "app12" }
        assertContains(sent.single(), "/build-data null {\"pluginVersion\":\"5.5.4\",\"gradleVersion\":\"7.6\",\"agpVersion\":\"7.4.2\",\"os\":")
        assertContains(sent.single(), "\"appId\":\"app12\",\"variants\":[\"debug\",\"release\"]}")
        app("embrace.disableCollectBuildData" to "true")
        assertEquals(1, sent.size)
        assertContains(output { app("embrace.baseUrl" to "http://127.0.0.1:1") }, "Could not send build data")
    }

    @Test
    fun reportsErrors() {
        val error = assertFails { app("embrace.sentryDsn" to "http://key@127.0.0.1:${server.address.port}/1") { tasks.register("uploadReleaseMapping") } }
        assertIs<SwazzlerException>(error.cause)
        assertContains(sent[0], "envelope")
        assertContains(sent[1], "/build-data null {\"error\":")
    }

    companion object {
        private val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
    }
}
