package de.norvivio.bauleiter.excel

/**
 * One project with its Wohnungen and Positionen. rawData says where the data came from.
 */
data class ExcelReadResult(
    val project: Project,
    val wohnungen: List<Wohnung>,
    val positionen: List<Position>,
    val rawData: String,
)
