package io.embrace.android.gradle.swazzler

import com.android.build.api.transform.*
import com.android.build.api.variant.*
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.dsl.InstrumentationImpl
import com.sun.net.httpserver.HttpServer
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.plugin.extension.*
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.*
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.tree.*
import java.io.*
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.zip.*
import kotlin.io.path.createTempDirectory
import kotlin.test.*

class PluginTest {
    private val sent = mutableListOf<List<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            sent += listOf("${it.requestURI}", "${it.requestHeaders.getFirst("X-Api-Token")}", it.requestBody.readBytes().decodeToString())
            it.sendResponseHeaders(200, -1)
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    private fun app(vararg props: Pair<String, Any?>, first: String = "io.embrace.swazzler", configure: Project.() -> Unit = {}) =
        ProjectBuilder.builder().withProjectDir(createTempDirectory().toFile()).build().run {
            extensions.extraProperties.set("embrace.baseUrl", url)
            props.forEach { extensions.extraProperties.set(it.first, it.second) }
            listOf(first, "io.embrace.swazzler", "com.android.application").forEach(pluginManager::apply)
            android.compileSdkVersion(33)
            android.namespace = "com.example.app"
            configure()
            (this as ProjectInternal).evaluate()
            this
        }

    private val Project.android get() = extensions.getByType(AppExtension::class.java)

    private fun output(block: () -> Unit): String {
        printed.reset()
        block()
        return "$printed"
    }

    companion object {
        private val printed = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
    }

    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a) } as T

    private fun listener(vararg interfaces: String) = ClassWriter(0).run {
        visit(V11, ACC_PUBLIC, "Listener", null, "java/lang/Object", arrayOf(*interfaces))
        visitMethod(ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null).apply { visitInsn(RETURN); visitMaxs(0, 2) }
        toByteArray()
    }

    private fun hookCall(bytes: ByteArray) = ClassNode().also { ClassReader(bytes).accept(it, 0) }.methods.single().run {
        (instructions.first { it is MethodInsnNode } as MethodInsnNode).run { "$maxStack $owner.$name$desc" }
    }

    private val clickListener = listener("android/view/View\$OnClickListener")
    private val swazzled = "2 io/embrace/android/sdk/Hooks.onClick(Landroid/view/View\$OnClickListener;Landroid/view/View;)V"

    private fun Project.sdk(configuration: String) = configurations.getByName(configuration).dependencies.any { "${it.group}:${it.name}:${it.version}" == "io.embrace.android:sdk:5.5.4" }

    private fun Project.execute(task: String) = tasks.getByName(task).run { actions.forEach { it.execute(this) } }

    @Test
    fun configuresOnceAndroidIsApplied() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("io.embrace.swazzler")
        assertNull(project.extensions.findByName("swazzler"))
        app(first = "com.android.application") { assertNotNull(extensions.findByName("embrace")) }
        assertTrue(DependenciesFactory.context.swazzlerConfiguration.shouldUseNewDependencyInstaller())
    }

    @Test
    fun baseUrlReplacesDefaultHost() {
        app("embrace.baseUrl" to null, "embrace.disableCollectBuildData" to "true")
        assertEquals("http://localhost:8080", DependenciesFactory.context.symbolStoreHost)
        app()
        assertEquals(url, DependenciesFactory.context.symbolStoreHost)
    }

    @Test
    fun logLevelAndCheckpoints() {
        val project = app("embrace.logLevel" to "info", "embrace.testCheckpoints" to "true")
        assertEquals("started\n", File(project.rootDir, "build/test-checkpoints.txt").readText())
        assertContains(output { app("embrace.logLevel" to "info") }, "Using WebObject ASM API")
        val quiet = output { assertFalse(File(app().rootDir, "build/test-checkpoints.txt").exists()) }
        assertFalse(quiet.contains("Using"))
    }

    @Test
    fun asmPathSwazzlesListeners() {
        lateinit var variant: Variant
        val project = app { extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variant = it } }
        val instrumentation = variant.instrumentation as InstrumentationImpl
        instrumentation.configureAndLockAsmClassesVisitors(project.objects, ASM9)
        val factory = instrumentation.registeredProjectClassesVisitors.single()
        val run = { bytes: ByteArray -> ClassWriter(0).also { ClassReader(bytes).accept(factory.createClassVisitor(fake(), it), 0) }.toByteArray() }
        assertEquals(swazzled, hookCall(run(clickListener)))
        val other = listener("java/lang/Runnable")
        assertContentEquals(other, run(other))
    }

    @Test
    fun transformPathSwazzlesDirectoriesAndJars() {
        fun transform(vararg props: Pair<String, Any?>): File {
            val dir = createTempDirectory().toFile()
            File(dir, "a/Listener.class").apply { parentFile.mkdirs() }.writeBytes(clickListener)
            File(dir, "a.txt").writeText("text")
            val jar = File(dir, "lib.jar")
            ZipOutputStream(jar.outputStream()).use { it.putNextEntry(ZipEntry("Listener.class")); it.write(clickListener) }
            val out = File(dir, "out")
            val files = { name: String, file: File -> { m: String, _: Array<Any?>? -> mapOf("getName" to name, "getFile" to file)[m] } }
            val input = fake<TransformInput> { m, _ -> listOf(if (m == "getJarInputs") fake<JarInput>(files("lib", jar)) else fake<DirectoryInput>(files("dir", dir))) }
            val outputs = fake<TransformOutputProvider> { _, a -> File(out, "${a?.get(0)}") }
            val swazzleTransform = app("embrace.useTransformApi" to "true", *props).android.transforms.single()
            swazzleTransform.transform(fake { m, _ -> mapOf("getInputs" to listOf(input), "getOutputProvider" to outputs)[m] })
            assertEquals("text", File(out, "dir/a.txt").readText())
            assertContentEquals(ZipFile(File(out, "lib")).use { it.getInputStream(it.getEntry("Listener.class")).readBytes() }, File(out, "dir/a/Listener.class").readBytes())
            return File(out, "dir/a/Listener.class")
        }
        assertEquals(swazzled, hookCall(transform().readBytes()))
        assertContentEquals(clickListener, transform("embrace.disableSwazzlingRules" to "true").readBytes())
    }

    @Test
    fun knownIssuesWarnAboutIronSource() {
        val project = app("embrace.useTransformApi" to "true")
        val listeners = (project.gradle as GradleInternal).buildListenerBroadcaster
        val failed = BuildResult(project.gradle, Exception("build failed", Exception("in com.ironsource.Sdk")))
        assertContains(output { listeners.buildFinished(failed) }, "embrace.useTransformApi")
        assertEquals("", output { listeners.buildFinished(BuildResult(project.gradle, null)) })
    }

    @Test
    fun dependencyInstallers() {
        assertTrue(app().sdk("implementation"))
        val old = app { extensions.getByType(SwazzlerExtension::class.java).useNewDependencyInstaller = false }
        assertFalse(old.sdk("implementation"))
        runCatching { old.configurations.getByName("debugRuntimeClasspath").resolve() }
        assertTrue(old.sdk("debugRuntimeClasspath"))
        for (newInstaller in listOf(true, false)) {
            val log = output {
                val project = app { extensions.getByType(SwazzlerExtension::class.java).apply { disableDependencyInjection = true; useNewDependencyInstaller = newInstaller } }
                runCatching { project.configurations.getByName("debugRuntimeClasspath").resolve() }
                assertFalse(project.sdk("implementation") || project.sdk("debugRuntimeClasspath"))
            }
            assertEquals(!newInstaller, log.contains("dependency injection is disabled"))
        }
    }

    @Test
    fun uploadsMappingPerVariant() {
        val project = app("embrace.disableCollectBuildData" to "true") {
            extensions.getByType(EmbraceExtension::class.java).apply { appId = "app12"; apiToken = "token" }
            android.buildTypes.getByName("release").isMinifyEnabled = true
        }
        project.execute("uploadDebugMapping")
        assertEquals(listOf(), sent)
        File(project.buildDir, "outputs/mapping/release/mapping.txt").apply { parentFile.mkdirs() }.writeText("a -> b")
        project.execute("uploadReleaseMapping")
        assertEquals(listOf(listOf("/mapping/app12/release", "token", "a -> b")), sent)
        project.extensions.getByType(EmbraceExtension::class.java).appId = null
        assertContains(assertFails { project.execute("uploadReleaseMapping") }.message!!, "appId")
    }

    @Test
    fun reportsBuildData() {
        app { extensions.getByType(EmbraceExtension::class.java).appId = "app12" }
        val (path, _, body) = sent.single()
        assertEquals("/build-data", path)
        for (value in listOf("\"pluginVersion\":\"5.5.4\"", "\"gradleVersion\":\"7.6\"", "\"agpVersion\":\"7.4.2\"", "\"os\":", "\"javaVersion\":", "\"appId\":\"app12\"", "\"variants\":[\"debug\",\"release\"]")) {
            assertContains(body, value)
        }
        app("embrace.disableCollectBuildData" to "true")
        assertEquals(1, sent.size)
        assertContains(output { app("embrace.baseUrl" to "http://127.0.0.1:1") }, "Could not send build data")
    }

    @Test
    fun reportsErrors() {
        val dsn = "http://key@127.0.0.1:${server.address.port}/1"
        val error = assertFails { app("embrace.sentryDsn" to dsn) { tasks.register("uploadReleaseMapping") } }
        assertTrue(generateSequence(error) { it.cause }.any { it is SwazzlerException })
        assertTrue(sent.any { it[0] == "/build-data" && it[2].startsWith("{\"error\":") })
        assertTrue(sent.any { it[0].contains("envelope") })
    }
}
