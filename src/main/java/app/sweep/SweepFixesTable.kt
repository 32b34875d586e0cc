package app.sweep

import org.jetbrains.exposed.v1.core.Table

/**
 * DSL definition of the kept fixes in the `warnings.db` database (schema
 * version 1): one JSON-encoded fix per row, keyed by project `root`,
 * `sweep` id and file `path`.
 */
internal object SweepFixesTable : Table("sweep_fixes") {
    val root = text("root")
    val sweep = text("sweep")
    val path = text("path")
    val value = text("value")
    /**
     * One fix per path per sweep and project. A duplicate insert fails, so writers must delete
     * first.
     */
    override val primaryKey = PrimaryKey(root, sweep, path)
}
