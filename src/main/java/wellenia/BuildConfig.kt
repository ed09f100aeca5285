/*
 * Build constants holding the version string and the environment name.
 */
package wellenia

object BuildConfig {
  const val VERSION: String = "5.5.4"

  const val ENV: String = "prod"

}
