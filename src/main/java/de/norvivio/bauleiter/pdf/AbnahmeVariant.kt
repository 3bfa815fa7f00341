/*
 * Names the two Abnahme report kinds, Fenstermontage and Trockenbau.
 */
package de.norvivio.bauleiter.pdf

enum class AbnahmeVariant {
    Fenstermontage,

    Trockenbau,
}
