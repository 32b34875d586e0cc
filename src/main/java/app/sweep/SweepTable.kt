package app.sweep

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Exposed schema for saved sweeps, keyed by root and id.
 */
object SweepTable : Table("sweeps") {
    val rootColumn = text("root")
    val idColumn = text("id")
    val savedAtColumn = long("saved_at")
    val summaryColumn = text("summary")
    val valueColumn = text("value")

    /**
     * Ids may repeat across roots; only the root and id pair is unique.
     */
    override val primaryKey = PrimaryKey(rootColumn, idColumn)
}
