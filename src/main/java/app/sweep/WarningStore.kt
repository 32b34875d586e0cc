package app.sweep

import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep

/**
 * Persists sweeps and their kept fixes. A store key is the (project root, id)
 * pair; entries for other projects are never visible, and re-saving a sweep
 * replaces its stored result.
 *
 * `close` defaults to a no-op for in-memory stores; durable implementations
 * release their file/connection here.
 */
interface WarningStore : AutoCloseable {
    /** The most recently saved sweep for [root], or null when none. */
    fun findLatestSweep(root: String): KeptSweep?
    fun findSweep(root: String, id: String): WarningSweepResponse?

    /** A kept fix by path; null when absent. */
    fun findFix(root: String, sweep: String, path: String): KeptFix?

    /** The project's saved sweeps, most recent first. */
    fun list(root: String): List<SweepSummaryResponse>
    /**
     * Replaces any earlier save with the same id under [root], fixes included. Other roots are
     * never touched.
     */
    fun saveSweep(root: String, sweep: KeptSweep)

    override fun close() {}

    companion object
}
