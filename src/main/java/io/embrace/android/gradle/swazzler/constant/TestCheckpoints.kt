/*
 * Appends progress markers to build/test-checkpoints.txt under a root directory, but only after
 * init enabled it; otherwise started does nothing.
 */
package io.embrace.android.gradle.swazzler.constant

import java.io.File

object TestCheckpoints {
    private var file: File? = null

    fun init(enabled: Boolean, rootDir: File) { file = File(rootDir, "build/test-checkpoints.txt").takeIf { enabled } }

    fun started() = file?.run { parentFile.mkdirs(); appendText("started\n") }
}
