package de.norvivio.bauleiter.pdf

/** Art des Detailfelds, das neben einer Protokollcheckbox erfasst wird. */
enum class ProtocolDetailKind {
    /**
     * None is the default for ProtocolItemDefinition.detailKind.
     */
    None,
    Text,
    MoebelGeraumt
}
