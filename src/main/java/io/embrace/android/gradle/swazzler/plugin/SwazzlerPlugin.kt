/*
 * Gradle plugin that waits for the Android application plugin and then wires swazzling, dependency
 * installation and build reporting into the project. apply only sets up logging, Sentry and test
 * checkpoints, then passes this instance and the project to ApplyCallback through withPlugin. The
 * Context built by initializeSwazzlerContext holds the config store and both extensions, and
 * onProjectEvaluated fills in its swazzlerConfiguration before anything reads it. The lateinit
 * buildReporter is shared by configureBuildReporter, reportBuildStaticData and
 * handlePluginException. Every configuration failure routed through handlePluginException is
 * wrapped in SwazzlerException and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.ConfigStore
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.embrace.android.gradle.swazzler.plugin.dependency.getInstallStrategies
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.IronSourceIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.FileUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Embrace Gradle Plugin.
 */
class SwazzlerPlugin : Plugin<Project> {
    private val logger: Logger<Any> = Logger.newLogger(SwazzlerPlugin::class.java)
    /**
     * Assigned only by configureBuildReporter; handlePluginException checks isInitialized, but
     * reportBuildStaticData reads it directly and relies on configureBuildReporter having
     * succeeded.
     */
    private lateinit var buildReporter: BuildReporter

    /**
     * The log level is set first so that the log calls below honour it, and Sentry is initialized
     * before getInstance is used for the breadcrumb.
     */
    override fun apply(project: Project) {
        // Log level configuration
        Logger.setEmbraceLogLevel(getLogLevel(project))
        SentryManager.initializeForProject(project)
        SentryManager.getInstance().addBreadcrumb("Applied plugin for project.")

        // Initialize test checkpoints
        TestCheckpoints.init(isTestCheckpointsEnabled(project), project.rootDir)
        TestCheckpoints.started()

        // The callback registered below runs once com.android.application is applied, at once if
        // it already is, so nothing Android-specific is configured in apply itself.
        logger.info(
            "Embrace plugin entry point for project=${project.name}. Will not configure until android " +
                "application plugin has been applied."
        )

        // Process plugin
        project.pluginManager.withPlugin(
            ANDROID_APPLICATION_PLUGIN,
            ApplyCallback(this, project),
        )
    }

    /**
     * Picks one of two mechanisms: the ASM path registers AsmTasks, while the Transform path
     * registers SwazzleTransform plus a buildFinished listener for known issues.
     */
    internal fun registerSwazzling(
        context: Context,
        androidExtension: AppExtension,
        project: Project,
        shouldUseASM: Boolean,
    ) {
        if (shouldUseASM) {
            logger.info("Using AGP ASM API for Swazzling")
            // lazy defers building ConfigProvider and its forwarder rules until AsmTasks first
            // reads the value; context.shouldPerformSwazzling() is passed as forwarderRules.
            val cfg = lazy {
                ConfigProvider(context).provideClassForwarderRules(forwarderRules = context.shouldPerformSwazzling())
            }
            AsmTasks.registerAsmTasks(project, cfg)
        } else {
            logger.info("Using Transform API for Swazzling")
            registerSwazzlerTransformer(context, androidExtension)
            registerBuildListenerForTransform(project)
        }
    }

    /**
     * Used only on the Transform path; any Throwable from registering is logged at debug and
     * swallowed, so a failure here never stops configuration.
     */
    private fun registerBuildListenerForTransform(project: Project) {
        @Suppress("TooGenericExceptionCaught")
        try {
            project
                .gradle
                .buildFinished(
                    KnownIssuesAction(
                        IronSourceIssue(),
                    )
                )
        } catch (t: Throwable) {
            logger.debug(
                "An exception was thrown while registering for buildFinished for known issues"
            )
        }
    }

    /**
     * Order matters: the configuration must exist before registerDependencyManager reads it, and
     * buildReporter must be set before it is handed to TaskRegistrationAction and used for static
     * data.
     */
    internal fun onProjectEvaluated(
        context: Context,
        evaluatedProject: Project,
        androidAppExtension: AppExtension,
    ) {
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback started")
        try {
            logger.info(
                "Project=${evaluatedProject.name} has been evaluated, Embrace.io tasks will try to get registered."
            )
            initializeConfiguration(context, evaluatedProject)
            configureBuildReporter(context, evaluatedProject)
            registerDependencyManager(context, evaluatedProject)

            logger.debug("Registering task registration action for each variant.")
            // configureEach applies the action to variants that already exist and to any added
            // later.
            androidAppExtension.applicationVariants.configureEach(
                TaskRegistrationAction(context, androidAppExtension, evaluatedProject, buildReporter)
            )

            logger.info("Successfully configured Embrace.io swazzler plugin.")

            SentryManager
                .getInstance()
                .addStaticDataTags(evaluatedProject, context, androidAppExtension, DependenciesFactory.systemWrapper)

            reportBuildStaticData(context, evaluatedProject, androidAppExtension)
        } catch (e: Exception) {
            // handlePluginException always throws, so the closing breadcrumb below is reached only
            // when no exception escapes the try block.
            handlePluginException(context, e)
        }
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback finished")
    }

    /**
     * The reporter is built from DependenciesFactory.context rather than the passed context, which
     * is used only for error handling; on failure buildReporter stays uninitialized, so
     * handlePluginException skips onException.
     */
    private fun configureBuildReporter(context: Context, project: Project) {
        @Suppress("TooGenericExceptionCaught")
        try {
            buildReporter = BuildReporterFactory(
                DependenciesFactory.context,
                DependenciesFactory.buildDataSender
            ).buildReporter(project)
        } catch (exception: Exception) {
            handlePluginException(context, exception)
        }
    }

    /**
     * Runs unless the Gradle property embrace.disableCollectBuildData is exactly "true".
     */
    private fun reportBuildStaticData(
        context: Context,
        evaluatedProject: Project,
        androidAppExtension: AppExtension
    ) {
        if (!isCollectBuildDataDisabled(evaluatedProject)) {
            val staticData = BuildStaticDataCollector(
                project = evaluatedProject,
                context = context,
                androidAppExtension = androidAppExtension,
                systemWrapper = DependenciesFactory.systemWrapper
            ).collect()
            // A null result from collect throws NullPointerException here, which the catch in
            // onProjectEvaluated wraps and rethrows.
            buildReporter.setBuildStaticData(staticData!!)
            buildReporter.reportStaticData()
        }
    }

    /**
     * Builds the configuration from the evaluated project and the swazzler extension and stores it
     * on the shared context for later steps.
     */
    private fun initializeConfiguration(context: Context, evaluatedProject: Project) {
        logger.debug("Building swazzler configuration")

        val swazzlerConfiguration = SwazzlerConfiguration.buildFrom(
            evaluatedProject,
            context.swazzlerExtension
        )

        logger.debug("Swazzler configuration successfully built")
        context.swazzlerConfiguration = swazzlerConfiguration
    }

    /**
     * Sentry gets the wrapped exception only when a context exists, the reporter only when
     * initialized; the method then always throws, so callers never continue past it.
     */
    internal fun handlePluginException(context: Context?, e: Exception) {
        val exception = SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", e)
        if (context != null) {
            SentryManager.getInstance().sendException(exception)
        }

        if (this::buildReporter.isInitialized) {
            buildReporter.onException(e)
        }

        throw exception
    }

    /**
     * Creates the plugin extensions and builds the [Context].
     *
     * @param project         project
     * @param disableSwazzlingRules disableSwazzlingRules
     * @return <Context> object representing Context
     */
    internal fun initializeSwazzlerContext(
        project: Project,
        disableSwazzlingRules: Boolean,
    ): Context {
        logger.debug("Initializing Swazzler context.")

        // Gradle's extensions.create fails if the name is already registered, so this can run only
        // once per project.
        val swazzlerExtension =
            project.extensions.create(
                EXTENSION_SWAZZLER,
                SwazzlerExtension::class.java,
                project,
            )
        val embraceExtension =
            project.extensions.create(
                EXTENSION_EMBRACE,
                EmbraceExtension::class.java,
                project
            )
        logger.debug("Swazzler and Embrace extensions created.")

        // The store must be loaded before the Context is built, since Context takes it as a
        // constructor argument.
        val configStore = loadConfigStore(project)
        logger.debug("Initializing Context object")
        val context =
            Context(
                configStore,
                project,
                disableSwazzlingRules,
                swazzlerExtension,
                embraceExtension
            )
        logger.debug("Successfully initialized Swazzler context.")

        return context
    }

    /**
     * Loads the bundled default YAML, then, if embrace.baseUrl is set, replaces the value at
     * embrace.services.symbol-store.host with that string; when it is unset the YAML default
     * stays.
     */
    private fun loadConfigStore(project: Project): ConfigStore {
        logger.debug("Initializing config store with YAML")
        val configStore = ConfigStore()

        configStore.load(
            YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)),
        )

        val baseUrl = getBaseUrl(project)
        if (baseUrl != null) {
            logger.debug("Replacing host with:$baseUrl")
            configStore.replaceConfigValue(
                baseUrl,
                "embrace",
                "services",
                "symbol-store",
                "host",
            )
        }

        return configStore
    }

    /**
     * Hands one SwazzleTransform, built with the context and extension, to the Android extension's
     * Transform API.
     */
    private fun registerSwazzlerTransformer(context: Context, androidExtension: AppExtension) {
        logger.info("Registering Swazzle transform.")
        androidExtension.registerTransform(
            SwazzleTransform(context, androidExtension),
        )
        logger.info("Successfully registered Swazzle transform.")
    }

    private fun registerDependencyManager(context: Context, project: Project) {
        // The new installer applies install strategies directly to the project; the old one
        // registers a Gradle listener instead.
        if (context.swazzlerConfiguration.shouldUseNewDependencyInstaller()) {
            logger.info("Will use new dependencies installer")
            val swazzlerConfiguration = context.swazzlerConfiguration
            val installStrategies = getInstallStrategies()
            installDependencies(project, swazzlerConfiguration, installStrategies)
        } else {
            logger.info("Will use old dependencies installer")
            registerOldDependencyManager(context, project)
        }
    }

    private fun registerOldDependencyManager(context: Context, evaluatedProject: Project) {
        val swazzlerConfiguration = context.swazzlerConfiguration
        // When dependency injection is disabled, nothing is registered and only a warning is
        // logged.
        if (!swazzlerConfiguration.isDependencyInjectionDisabled) {
            logger.debug("Registering dependencies resolver.")
            evaluatedProject.gradle.addListener(DependencyManager(context))
            logger.debug("Successfully registered dependencies resolver.")
        } else {
            logger.warn(
                "Dependencies resolver will not be registered because dependency injection is disabled.\n" +
                    "Please note that this could bring up problems at runtime because of missing dependencies. " +
                    "If this ever, please try removing the \"disableDependencyInjection\" property, or manually " +
                    "add missing dependencies in the corresponding build.gradle."
            )
        }
    }
}
