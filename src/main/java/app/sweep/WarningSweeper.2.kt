package app.sweep

import com.altatix.warnings.store.KeptEdit
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WarningSweeper(
    private val config: ProblemChecker,
    private val fixService: FixService,
    private val warningStore: WarningStore,
    private val fixApplier: FixApplier
) : app.sweep.SweepService {

    companion object {
        /** Formats a count with grouping separators and the noun, plural unless the count is one. */
        private fun formatCount(count: Int, noun: String): String {
            // formatCount(1200, "warning") gives "1,200 warnings", and formatCount(1, "warning")
            // gives "1 warning". The grouping separator follows the default locale.
            return "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")
        }
    }

    /** A named fix together with its labels by index. */
    private class PendingFix(val name: String, val fix: FixBundle, val labels: Map<Int, String>)

    /**
     * Keeps the fixes of a finished sweep in the store. Runs non-cancellable; a failed save is
     * only logged.
     */
    private suspend fun keepSweep(path: Path, sweepState: SweepState) {
        /**
         * NonCancellable lets the save finish even when the calling coroutine has already been
         * cancelled.
         */
        withContext(NonCancellable) { saveKeepIfAnswered(path, sweepState) }
    }

    /**
     * Under both locks, re-checks that the session still holds this sweep in a fixable phase and
     * builds the kept sweep from it; then saves it while still holding the scan lock. A failed
     * save is logged.
     */
    private suspend fun saveKeepIfAnswered(path: Path, sweepState: SweepState) {
        scanLock.withLock {
            // The fix lock is held only while the snapshot is built and is released before the
            // blocking save. The scan lock is taken first, so nested acquisition keeps that order.
            val sweep = fixLock.withLock {
                // Identity, not equality, is checked, so a newer state stored for the same path is
                // never overwritten by an older sweep. The return leaves the whole function, and
                // both locks are released without saving.
                if (sessions[path] !== sweepState || sweepState.response.phase !in FIXABLE_STATES) return
                val response = sweepState.response
                val fixes = sweepState.fixes
                KeptSweep(
                    response = response,
                    fixes = fixes.mapValues { (_, foundFix) ->
                        KeptFix(
                            name = foundFix.name,
                            original = foundFix.fix.original,
                            fixed = foundFix.fix.fixed,
                            edits = foundFix.fix.edits.map { bundleEdit ->
                                KeptEdit(
                                    index = bundleEdit.placed.index,
                                    from = bundleEdit.placed.from,
                                    to = bundleEdit.placed.to,
                                    insert = bundleEdit.placed.insert,
                                    warnings = bundleEdit.warnings
                                )
                            },
                            messages = foundFix.fix.messages,
                            labels = foundFix.labels
                        )
                    }
                )
            }
            try {
                // The store call blocks, so it runs on the IO dispatcher.
                runInterruptible(Dispatchers.IO) {
                    warningStore.saveSweep(path.toString(), sweep)
                }
            } catch (e: Exception) {
                System.err.println("Warnings sweep: the sweep could not be kept. " +
                    "${e::class.simpleName}: ${e.message}")
            }
        }
    }

}
