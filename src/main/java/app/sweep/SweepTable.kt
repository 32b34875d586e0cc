package app.sweep

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Exposed schema for saved sweeps, keyed by root and id.
 */
object SweepTable : Table("sweeps") {
    val root = text("root")
    val id = text("id")
    val savedAt = long("saved_at")
    val summary = text("summary")
    val value = text("value")

    /**
     * Ids may repeat across roots; only the root and id pair is unique.
     */
    override val primaryKey = PrimaryKey(root, id)
}
