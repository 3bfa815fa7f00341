/*
 * Prints photo debug messages to standard output with a "[Photos]" prefix.
 */
package de.norvivio.bauleiter.ui

fun photoLog(message: String) {
    println("[Photos] $message")
}
