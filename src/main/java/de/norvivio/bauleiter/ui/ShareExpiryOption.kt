/*
 * Share lifetimes in milliseconds, where Never maps to a null duration.
 */
package de.norvivio.bauleiter.ui

enum class ShareExpiryOption(val durationMillis: Long?) {
    Never(null),
    Days7(7L * 24L * 60L * 60L * 1000L),
    Days30(30L * 24L * 60L * 60L * 1000L),
    Days90(90L * 24L * 60L * 60L * 1000L),
}
