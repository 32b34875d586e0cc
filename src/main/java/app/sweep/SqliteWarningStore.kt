package app.sweep

import com.altatix.client.Json
import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.sqlite.SqliteDatabase
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * [WarningStore] backed by a [SqliteDatabase].
 *
 * Schema version 1 of the `warnings` database: one row per sweep (scoped
 * by `root` + `id`, with a precomputed `summary` JSON column for the list
 * view and the full response JSON in `value`), one row per kept fix in
 * `sweep_fixes`.
 * Storage files:
 * `<sweep dir>/warnings.db`. All queries push the `root` filter to SQL.
 *
 * Timestamps come from an injected [clock].
 */
class SqliteWarningStore(
    private val database: SqliteDatabase,
    private val clock: () -> Long,
) : WarningStore {
    /**
     * Picks a single row because saveSweep gives each save under a root a strictly larger savedAt,
     * so the newest sweep never ties.
     */
    override fun findLatestSweep(root: String): KeptSweep? = database.read {
        SweepTable.selectAll()
                .where { SweepTable.root eq root }
                .orderBy(SweepTable.savedAt, SortOrder.DESC)
                .limit(1)
                .singleOrNull()
                ?.let { readSweep(root, it) }
    }

    override fun findSweep(root: String, id: String): WarningSweepResponse? = database.read {
        SweepTable.select(SweepTable.value).where { SweepTable.root eq root and (SweepTable.id eq id) }
                .singleOrNull()
                ?.let { Json.read<WarningSweepResponse>(it[SweepTable.value]) }
    }

    override fun findFix(root: String, sweep: String, path: String): KeptFix? = database.read {
        SweepFixesTable.select(SweepFixesTable.value)
                .where { (SweepFixesTable.root eq root) and (SweepFixesTable.sweep eq sweep) and (SweepFixesTable.path eq path) }
                .singleOrNull()
                ?.let { Json.read<KeptFix>(it[SweepFixesTable.value]) }
    }

    /**
     * Decodes only the precomputed summary column, never the full result JSON in `value`.
     */
    override fun list(root: String): List<SweepSummaryResponse> = database.read {
        SweepTable.select(SweepTable.summary).where { SweepTable.root eq root }
                .orderBy(SweepTable.savedAt, SortOrder.DESC)
                .map { Json.read<SweepSummaryResponse>(it[SweepTable.summary]) }
    }

    override fun saveSweep(root: String, sweep: KeptSweep) = database.write {
        val id = sweep.sweep.id
        // Strictly-increasing saved_at: bump past the latest stored
        // stamp so two sweeps saved in the same millisecond still get
        // distinct delete ranks instead of tying on `ORDER BY saved_at DESC`.
        val last = SweepTable.select(SweepTable.savedAt).where { SweepTable.root eq root }
                .orderBy(SweepTable.savedAt, SortOrder.DESC)
                .limit(1)
                .singleOrNull()
                ?.get(SweepTable.savedAt)
        // Example: if the newest stored stamp is 1000 and the clock reads 1000 (or has moved back
        // to 995), this sweep gets 1001. With no rows, the clock value is used.
        val savedAt = maxOf(clock(), (last ?: 0) + 1)
        SweepTable.upsert {
            it[SweepTable.root] = root
            it[SweepTable.id] = id
            it[SweepTable.savedAt] = savedAt
            // Built from the same savedAt written to the column, so list order and the summary's
            // stamp agree.
            it[SweepTable.summary] = Json.write(SweepSummarizer.summarize(sweep, savedAt))
            it[SweepTable.value] = Json.write(sweep.sweep)
        }

        // Re-saving a sweep replaces its stored result: drop fixes that were
        // kept under an earlier save of this same sweep.
        SweepFixesTable.deleteWhere { (SweepFixesTable.root eq root) and (SweepFixesTable.sweep eq id) }
        // Runs after the delete above because (root, sweep, path) is the primary key, so
        // re-inserting a kept path would otherwise collide. An empty fixes map inserts nothing.
        SweepFixesTable.batchInsert(sweep.fixes.entries) { (path, fix) ->
            this[SweepFixesTable.root] = root
            this[SweepFixesTable.sweep] = id
            this[SweepFixesTable.path] = path
            this[SweepFixesTable.value] = Json.write(fix)
        }

        // History retention: keep only the newest 30 sweeps per project,
        // rank-based so saves in the same millisecond still prune correctly.
        val stale =
                SweepTable.select(SweepTable.id).where { SweepTable.root eq root }
                        .orderBy(SweepTable.savedAt, SortOrder.DESC)
                        .limit(Int.MAX_VALUE)
                        .offset(30L)
                        .map { it[SweepTable.id] }
        // SQLite accepts OFFSET only after a LIMIT, so the limit is set to Int.MAX_VALUE. Example:
        // with 32 sweeps, the two oldest are stale. The sweep just saved has the largest stamp, so
        // it is never pruned. Both deletes filter by root, so equal ids under other projects
        // survive.
        if (stale.isNotEmpty()) {
            SweepFixesTable.deleteWhere { (SweepFixesTable.root eq root) and (SweepFixesTable.sweep inList stale) }
            SweepTable.deleteWhere { (SweepTable.root eq root) and (SweepTable.id inList stale) }
        }
    }

    /**
     * Runs inside the caller's read transaction. Fixes are looked up by the id in the decoded
     * JSON, which matches the row id because saveSweep writes `sweep.sweep.id` to both.
     */
    private fun JdbcTransaction.readSweep(root: String, row: ResultRow): KeptSweep {
        val sweep = Json.read<WarningSweepResponse>(row[SweepTable.value])
        val fixes =
                SweepFixesTable.selectAll()
                        .where { (SweepFixesTable.root eq root) and (SweepFixesTable.sweep eq sweep.id) }
                        .associate { it[SweepFixesTable.path] to Json.read<KeptFix>(it[SweepFixesTable.value]) }
        return KeptSweep(sweep, fixes)
    }

    override fun close() {
        database.close()
    }

    companion object {
        private val schema = SqliteDatabase.Schema(
            version = 1,
            tables = listOf(SweepTable, SweepFixesTable),
            databaseName = "warnings",
        )

        /** Opens the `warnings.db` file inside [path]. */
        fun openAt(path: Path, clock: () -> Long = System::currentTimeMillis): SqliteWarningStore =
                SqliteWarningStore(SqliteDatabase.open(path.resolve("warnings.db"), schema), clock)
    }
}
