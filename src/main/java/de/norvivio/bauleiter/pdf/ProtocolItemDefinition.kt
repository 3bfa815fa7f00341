package de.norvivio.bauleiter.pdf

/** Ein Protokolleintrag ohne UI- oder PDF-Abhaengigkeit. */
data class ProtocolItemDefinition(
    val id: String,
    val labelDe: String,
    val detailKind: ProtocolDetailKind = ProtocolDetailKind.None
)
