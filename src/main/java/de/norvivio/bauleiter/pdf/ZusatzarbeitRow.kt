/*
 * One row of additional work, given as text fields; erledigt is true unless set.
 */
package de.norvivio.bauleiter.pdf

data class ZusatzarbeitRow(
    val raum: String,
    val art: String,
    val zeit: String,
    val erledigt: Boolean = true,
)
