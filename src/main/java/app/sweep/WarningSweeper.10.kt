package app.sweep

import com.altatix.client.response.WarningSweepResponse
import java.nio.file.Path
import java.util.LinkedHashMap
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WarningSweeper(
    private val config: ProblemChecker,
    private val sweepClient: AppConfig,
    private val store: FixService,
    private val lock: Mutex,
    private val sessions: LinkedHashMap<Path, SweepState>,
) : SweepService {
    override suspend fun rescan(path: Path): WarningSweepResponse {
        val resolved = resolveRealPath(path)
        loadKept(resolved)

        // Let any scan or fix already running on the stored session finish
        // first, so the rescan does not run beside them; a sweep scan is
        // cancelled rather than waited on.
        val prior = lock.withLock { sessions[resolved] }
        // The session is read under the lock, but the jobs are awaited after the lock is released,
        // so a job that needs the lock can still finish.
        prior?.scanJob?.cancelAndJoin()
        prior?.fixJob?.join()
        return scan(resolved)
    }

    private class PendingFix(
        val name: String,
        val fix: FileModel,
        val labels: Map<Int, String>,
    )

    /** Compile errors per build unit id for the project at [path]; empty if the compiler has no status for it. */
    private fun errorsByUnitId(path: Path): Map<String, Int> =
        (config.compilerStatuses().value.firstOrNull { it.root == path.toString() }?.units ?: emptyList())
            .associate { it.id to it.errors }

    /** Builds the status sentence for the warnings of [response] whose ids are in [ids]. */
    private fun summarizeSweep(response: WarningSweepResponse, ids: Set<String>): String {
        // Ids absent from the response are ignored, so totals count only matching warnings.
        val mine = response.warnings.filter { it.id in ids }
        val fixed = mine.count { it.state == "fixed" }
        val proposals = mine.count { it.state == "written" }
        // A null, zero or negative count of new errors adds no sentence.
        val newErrors = response.newErrors?.takeIf { it > 0 }
            ?.let { " The build has ${plural(it, "more error")} than before." }
            ?: ""
        return when {
            fixed + proposals == 0 -> "None of ${plural(mine.size, "warning")} could be fixed.$newErrors"
            // For example, 2 fixed and 1 written out of 5 gives "Fixes written for 3 of 5
            // warnings; one is not checked."
            proposals > 0 -> "Fixes written for ${fixed + proposals} of ${plural(mine.size, "warning")}; " +
                "${if (proposals == 1) "one is" else "$proposals are"} not checked.$newErrors"
            else -> "$fixed of ${plural(mine.size, "warning")} fixed.$newErrors"
        }
    }

    companion object {
        /** Formats [count] with grouping separators followed by [noun], with an "s" added unless the count is 1. */
        private fun plural(count: Int, noun: String): String =
            "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")
    }
}
