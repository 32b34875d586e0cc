package app.sweep

import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WarningSweeper(
    private val checker: ProblemChecker,
    private val store: FixService,
    private val lock: Mutex,
) : SweepService {

    companion object {
        // Formats the count with grouping separators and adds an "s" unless it is exactly one.
        private fun countLabel(count: Int, noun: String): String =
            "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")
    }

    private class ItemEntry(
        val key: String,
        val item: SweepItem,
        val textByNumber: Map<Int, String>,
    )

    /**
     * While the context's phase is "checking", asks the checker for the status of every
     * unit and ignores the results and failures; then applies the outcome built from
     * [phase] and [reason] under the lock.
     */
    private suspend fun resolveFix(
        path: Path,
        context: ScanContext,
        phase: String = "stopped",
        reason: String? = null,
    ) {
        // The phase is read under the lock; the unit checks run after it is released.
        val inChecking = lock.withLock { context.active().phase == "checking" }
        if (inChecking) {
            // The unit list comes from a fresh active() call outside the lock, not from the one
            // the phase was read from.
            for (unit in context.active().units) {
                // runCatching keeps one failing unit from stopping the loop, so every unit is
                // still asked and the outcome below is still applied.
                runCatching { checker.compilerStatus(path, unit) }
            }
        }
        /**
         * Runs whether or not any checks ran.
         */
        applyUnderLock(context) { reply ->
            applyFileOutcome(phase, reason, reply)
        }
    }

}
