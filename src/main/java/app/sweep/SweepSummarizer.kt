package app.sweep

import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.store.KeptSweep

/**
 * Computes a sweep's [SweepSummaryResponse] — the cheap per-sweep
 * aggregates a store persists at save time and returns from the list
 * operation without the full result.
 */
object SweepSummarizer {
    /**
     * [savedAt] is epoch millis. The paths of [KeptSweep.fixes] are the
     * written paths counted by the other overload.
     */
    fun summarize(sweep: KeptSweep, savedAt: Long): SweepSummaryResponse =
            summarize(sweep.sweep, savedAt, sweep.fixes.keys)

    /**
     * Same aggregates as the [KeptSweep] overload — for callers holding
     * the response but not a [KeptSweep]. A file in state `written` counts
     * toward the applied figure only if its path is in [writtenPaths].
     */
    fun summarize(
            response: WarningSweepResponse,
            savedAt: Long,
            writtenPaths: Set<String>,
    ): SweepSummaryResponse {
        // States other than the five named below count only toward `warnings`. Example: states
        // fixed, fixed, written, other give warnings 4, fixed 2, written 1, and 0 for the rest.
        val states = response.warnings.groupingBy { it.state }.eachCount()
        return SweepSummaryResponse(
                id = response.id,
                scope = response.scope,
                units = response.units,
                phase = response.phase,
                scanned = response.scanned,
                savedAt = savedAt,
                warnings = response.warnings.size,
                fixed = states["fixed"] ?: 0,
                written = states["written"] ?: 0,
                remains = states["remains"] ?: 0,
                skipped = states["skipped"] ?: 0,
                undone = states["undone"] ?: 0,
                applied =
                        response.files.count {
                            // Counts files, not warnings. Example: two files in state `written`,
                            // with only one path in [writtenPaths], give applied 1. An empty set
                            // always gives 0.
                            it.state == "written" && it.path in writtenPaths
                        },
                newErrors = response.newErrors,
        )
    }
}
