/*
 * Three severity levels an inline notice can show: info, warning or error.
 */
package de.norvivio.bauleiter.ui

enum class InlineNoticeTone {
    Info,
    Warning,
    Error,
}
