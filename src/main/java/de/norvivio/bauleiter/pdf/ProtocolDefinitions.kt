/*
 * Holds the fixed checklist items for the two acceptance variants as two read-only lists and hands
 * one of them out per variant through itemsFor. Each entry pairs a stable id with a German label
 * and, where set, the kind of extra detail captured next to its checkbox; entries without a
 * detailKind fall back to None.
 */
package de.norvivio.bauleiter.pdf

/**
 * Zentrale Definitionen der Protokollinhalte.
 */
object ProtocolDefinitions {
    /**
     * Eight items: only nicht_montiert and restarbeiten take free text, and moebel_geraumt takes
     * the MoebelGeraumt detail. Ids are distinct within this list.
     */
    val fenstermontage = listOf(
        ProtocolItemDefinition(
            id = "nicht_montiert",
            labelDe = "Fenster is nicht montiert, weil",
            detailKind = ProtocolDetailKind.Text
        ),
        ProtocolItemDefinition(
            id = "optisch_sauber",
            labelDe = "Fenster optisch sauber und ohne Fehler (Griffe und Abdeckkappen montiert)"
        ),
        ProtocolItemDefinition(
            id = "funktion_einwandfrei",
            labelDe = "Funktion einwandfrei"
        ),
        ProtocolItemDefinition(
            id = "moebel_geraumt",
            labelDe = "Möbel geräumt",
            detailKind = ProtocolDetailKind.MoebelGeraumt
        ),
        ProtocolItemDefinition(
            id = "demontage_aussenfensterbank",
            labelDe = "Demontage Außenfensterbank"
        ),
        ProtocolItemDefinition(
            id = "ausbruchstellen_putz",
            labelDe = "Ausbruchstellen Putz (Bild notwendig)"
        ),
        ProtocolItemDefinition(
            id = "altfenster_container",
            labelDe = "Altfenster in Container"
        ),
        ProtocolItemDefinition(
            id = "restarbeiten",
            labelDe = "Restarbeiten",
            detailKind = ProtocolDetailKind.Text
        )
    )

    /**
     * Thirteen items, all with detailKind None. The id moebel_geraumt also appears in
     * fenstermontage, where it carries MoebelGeraumt, so an id alone does not tell which variant
     * an entry belongs to.
     */
    val trockenbau = listOf(
        ProtocolItemDefinition(
            id = "brustung_aufmauern",
            labelDe = "Brüstung aufmauern"
        ),
        ProtocolItemDefinition(
            id = "beimauern_balkontur",
            labelDe = "Beimauern an Balkontür"
        ),
        ProtocolItemDefinition(
            id = "brustung_putzen_15",
            labelDe = "Brüstung putzen bis 15cm unter Fensterbank"
        ),
        ProtocolItemDefinition(
            id = "brustung_putzen_30",
            labelDe = "Brüstung putzen bis 30cm unter Fensterbank"
        ),
        ProtocolItemDefinition(
            id = "andere_flaechen_putzen",
            labelDe = "andere Flächen putzen (Bild notwendig)"
        ),
        ProtocolItemDefinition(
            id = "maler_tapezier",
            labelDe = "Maler- und Tapezierarbeiten um Neufenster"
        ),
        ProtocolItemDefinition(
            id = "laibungsdaemmung",
            labelDe = "Laibungsdämmung Purenit"
        ),
        ProtocolItemDefinition(
            id = "innere_abklebung",
            labelDe = "innere Abklebung unter Fensterbank"
        ),
        ProtocolItemDefinition(
            id = "aeussere_abklebung",
            labelDe = "äußere Abklebung/Flüssigkunststoff Fensterbank"
        ),
        ProtocolItemDefinition(
            id = "aeussere_putz",
            labelDe = "äußere Putzarbeiten Laibung (Bild notwendig)"
        ),
        ProtocolItemDefinition(
            id = "innenfensterbank",
            labelDe = "Innenfensterbank gesetzt"
        ),
        ProtocolItemDefinition(
            id = "fliesenreparatur",
            labelDe = "Fliesenreparatur"
        ),
        ProtocolItemDefinition(
            id = "moebel_geraumt",
            labelDe = "Möbel geräumt"
        )
    )

    /**
     * Returns the stored list itself, not a copy, so every call for a variant yields the same
     * instance, with items in the order declared above.
     */
    fun itemsFor(variant: AbnahmeVariant): List<ProtocolItemDefinition> {
        // The when is used as an expression and has no else branch, so it must cover every
        // AbnahmeVariant case; a new variant will not compile until it gets a branch here.
        return when (variant) {
            AbnahmeVariant.Fenstermontage -> fenstermontage
            AbnahmeVariant.Trockenbau -> trockenbau
        }
    }
}
