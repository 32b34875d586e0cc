package app.sweep

import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep

/** [WarningStore] kept in memory: per root, the saved sweeps newest first. */
class DefaultWarningStore : WarningStore {
    private class Saved(val sweep: KeptSweep, val summary: SweepSummaryResponse)

    private val roots = HashMap<String, MutableList<Saved>>()

    /** The newest sweep saved under [root], or null. */
    @Synchronized
    override fun findLatestSweep(root: String): KeptSweep? = roots[root]?.firstOrNull()?.sweep

    /** The sweep saved under [root] with [id], or null. */
    @Synchronized
    override fun findSweep(root: String, id: String): WarningSweepResponse? = find(root, id)?.sweep

    /** The fix kept for [path] in sweep [sweep] under [root], or null. */
    @Synchronized
    override fun findFix(root: String, sweep: String, path: String): KeptFix? = find(root, sweep)?.fixes?.get(path)

    /** The summaries of the sweeps saved under [root], newest first. */
    @Synchronized
    override fun list(root: String): List<SweepSummaryResponse> = roots[root].orEmpty().map { it.summary }

    /** Saves [sweep] as the newest under [root], replacing an earlier save with its id and fixes. */
    @Synchronized
    override fun saveSweep(root: String, sweep: KeptSweep) {
        val saved = roots.getOrPut(root) { mutableListOf() }
        // Strictly increasing per root, so two saves in the same millisecond still differ.
        val savedAt = maxOf(System.currentTimeMillis(), (saved.firstOrNull()?.summary?.savedAt ?: 0) + 1)
        saved.removeAll { it.sweep.sweep.id == sweep.sweep.id }
        saved.add(0, Saved(sweep, SweepSummarizer.summarize(sweep, savedAt)))
    }

    private fun find(root: String, id: String): KeptSweep? = roots[root]?.find { it.sweep.sweep.id == id }?.sweep
}
