/*
 * Runs build-finished checks in order; the check shown warns when the failure or any of its causes
 * mentions the checked name, ignoring case.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.BuildResult
import org.gradle.api.Action

class KnownIssuesAction(private vararg val issues: Action<BuildResult>) : Action<BuildResult> {
    override fun execute(result: BuildResult) = issues.forEach { it.execute(result) }
}

class IronSourceIssue : Action<BuildResult> {
    override fun execute(result: BuildResult) {
        // A successful build has no failure, so the sequence is empty and nothing is logged.
        if (generateSequence(result.failure) { it.cause }.any { "${it.message}".contains("ironsource", true) }) {
            Logger.newLogger(javaClass).warn("IronSource fails Transform API builds: drop embrace.useTransformApi to use ASM.")
        }
    }
}
