/*
 * Holds the version string compiled into this build, read by getInstalledAppVersion.
 */
package de.norvivio.bauleiter.update

internal object GeneratedAppVersion {
    const val VERSION: String = "1.4.5"
}
