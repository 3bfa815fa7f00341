/*
 * Names the Abnahme wizard's stages, including the generating, done and error states.
 */
package de.norvivio.bauleiter.ui.abnahme

internal enum class WizardStep {
    MonteurName,
    Team,
    Cover,
    ScopeChoice,
    GroupSelect,
    Checklist,
    Generating,
    Done,
    Error,
}
