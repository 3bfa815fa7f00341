package de.norvivio.bauleiter.ui.components

/**
 * Declaration order fixes each ordinal and the order of entries, so reordering changes both.
 */
enum class ShellDestination { Home, Projects, Shares, Teams, Archive, Import, Settings, CompanySetup }
