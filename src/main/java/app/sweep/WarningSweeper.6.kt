package app.sweep

import com.altatix.client.response.SweepWarningResponse
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WarningSweeper(
    home: Path,
    config: ProblemChecker,
    private val store: FixService,
    private val fixPlanner: FixPlanner,
    private val lock: Mutex
) : SweepService {

    // A fix bundle with its name and its labels keyed by number.
    private class PendingFix(val name: String, val fix: FixBundle, val labels: Map<Int, String>)

    /** Fixes the chosen warnings file by file, reconciles the files that were written, and
     * reports the outcome on the progress entry. */
    private suspend fun applyChanges(
        job: Path,
        sweep: SweepContext,
        gate: List<String>,
        selection: Set<String>,
        labels: Map<String, Int>
    ) {
        val progress = fixPlanner.begin(
            Work(
                id = "warning-fix",
                label = "Warning fixes",
                book = job.toString()
            )
        )
        try {
            // Takes a snapshot under the lock so workers do not read the sweep while it changes.
            val chosenWarnings = lock.withLock { sweep.warningsSweep.warnings.filter { it.id in selection } }
            val byFile = chosenWarnings.groupBy { it.path }
            // Workers drain a shared queue of files.
            val fileQueue = Channel<Map.Entry<String, List<SweepWarningResponse>>>(Channel.UNLIMITED)
            byFile.entries.forEach { fileQueue.trySend(it) }
            // Closing after queueing lets each worker's loop end once the queue drains.
            fileQueue.close()
            val done = Ref.IntRef()
            coroutineScope {
                // Workers are capped by file count, so no files means no workers.
                repeat(minOf(maxParallelFiles, byFile.size)) {
                    launch {
                        for ((path, warnings) in fileQueue) {
                            try {
                                applyFileWarnings(sweep, path, warnings)
                            } finally {
                                // Counted even when a file fails, so done equal to the file count
                                // means every file was attempted.
                                done.element += 1
                            }
                        }
                    }
                }
            }
            // Only files from this batch that reached "written" are reconciled.
            val turned = lock.withLock {
                sweep.warningsSweep.files
                    .filter { it.path in byFile && it.state == "written" }.map { it.path }
            }
            // An empty selection also lands here, since zero files attempted equals zero files
            // grouped.
            if (turned.isEmpty() && done.element == byFile.size) {
                // Every file was attempted and none was written, so the model was unreachable.
                applyUnderLock(sweep, ::failFix)
                progress.bQ(
                    "The model could not be reached, so nothing was fixed. Check the " +
                        "provider in Settings, then fix again."
                )
                return
            }
            if (turned.isNotEmpty()) {
                reconcileSweep(job, sweep, gate, turned.toSet(), labels)
            }
            val response = applyUnderLock(sweep, ::markDone)
            progress.bP(summarizeSweep(response, selection))
        } catch (e: CancellationException) {
            // NonCancellable lets resolveFix suspend while the job is cancelled, and the rethrow
            // keeps cancellation propagating.
            withContext(NonCancellable) {
                resolveFix(job, sweep)
            }
            progress.cZ()
            throw e
        } catch (e: Exception) {
            System.err.println("Warnings sweep: fixing failed. ${e::class.simpleName}: ${e.message}")
            withContext(NonCancellable) {
                resolveFix(job, sweep, "failed", "The fixes could not be finished. What was written stays written, and can be put back.")
            }
            progress.bQ("The fixes could not be finished.")
        } finally {
            // Persists on every exit, including the early return and the cancellation rethrow.
            launchPersist(job, sweep)
        }
    }

    companion object {
        // A grouped count followed by the noun, made plural unless the count is one.
        private fun countLabel(count: Int, noun: String): String =
            "${"%,d".format(count)} $noun${if (count == 1) "" else "s"}"
    }
}
