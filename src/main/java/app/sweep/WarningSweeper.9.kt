package app.sweep

import com.altatix.client.response.ProblemResponse
import java.nio.file.Path
import java.util.Comparator
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WarningSweeper(
    private val config: BuildStatusSource,
    private val store: FixService,
    private val lock: Mutex,
) : SweepService {
    private class PendingFix(val name: String, val fix: FixBundle, val labels: Map<Int, String>)

    // Rechecks the swept files once the fixes are written: builds the touched units, matches the
    // problems the build still reports to the warnings and stores the updated sweep under the lock.
    private suspend fun reconcileSweep(
        path: Path,
        session: SweepState,
        ids: List<String>,
        paths: Set<String>,
        counts: Map<String, Int>,
    ) {
        val first = applyUnderLock(session) { markChecking(it) }
        val scoped = first.warnings.filter { it.path in paths }
        val units = scoped.map { it.unit }.distinct()
        val builds = buildUnits(path, ids, units)
        /**
         * A failed build that reports no errors is treated as unreadable. Its warnings stay as
         * they were, and a note is added for it.
         */
        val doneIds = builds.filter { it.state == "passed" || (it.state == "failed" && it.errors > 0) }.map { it.id }.toSet()
        val messages = builds.filter { it.id !in doneIds }
            .map { "The check of ${it.name} could not be read, so its fixes are written but not checked. Its output in the Run panel says why." }
        val problems = config.loadProblems(path).problems
        val unitProblems = problems.filter { it.unit in doneIds }
        lock.withLock {
            // The response is read again here instead of reusing `first`, so changes made while
            // the builds ran outside the lock are kept.
            val current = session.response
            val fileProblems = unitProblems.filter { it.severity == "warning" && PathUtils.isInside(current.scope, it.path) }.toMutableList()
            val warnings = current.warnings.map { warning ->
                if (warning.unit !in doneIds) return@map warning
                // This maps the warning's old line through the written fix to the lines it may now
                // occupy. Files outside this sweep, or without a fix, match only their own line.
                val range = session.fixes[warning.path]
                    ?.takeIf { warning.path in paths }?.fix?.result?.mapRange(warning.line)
                    ?: (warning.line..warning.line)
                val match = fileProblems.firstOrNull { it.path == warning.path && it.code == warning.code && it.message == warning.message && it.line in range }
                if (match == null)
                    return@map warning.copy(state = "fixed", note = null)
                else fileProblems.remove(match)
                val moved = warning.copy(line = match.line, column = match.column, endLine = match.endLine, endColumn = match.endColumn)
                when (warning.state) {
                    "undone" -> moved.copy(state = "found", note = null)
                    "fixed" -> moved.copy(state = "found", note = null)
                    "written" -> moved.copy(state = "remains", note = "The build still reports it after the fix.")
                    else -> moved
                }
            }
            val newWarnings = fileProblems.sortedWith(problemOrder).map { toWarning(session, it, "New since the fixes.") }
            val passedBuilds = builds.filter { it.id in doneIds }
            val allWarnings = warnings + newWarnings
            val files = current.files.map { file ->
                if (file.path !in paths) file else file.copy(errorCount = unitProblems.count { it.severity == "error" && it.path == file.path })
            }
            // Old check notes are dropped first so repeated sweeps don't pile them up.
            val notes = (current.notes.filterNot { it.startsWith("The check of ") } + messages).distinct()
            // This is null when no build could be read, and it never goes below zero. For example,
            // 7 errors minus a count of 3 gives 4, while 2 minus 5 gives 0.
            val unfixedErrors = if (passedBuilds.isEmpty()) null else maxOf(0, passedBuilds.sumOf { it.errors } - passedBuilds.sumOf { counts[it.id] ?: 0 })
            session.response =
                current.copy(warnings = allWarnings, files = files, notes = notes, unfixedErrors = unfixedErrors, revision = nextRevision())
            publishWarnings()
        }
    }

    private suspend fun runSweep(
        session: SweepState,
        label: String,
        skipped: Set<String>,
        reason: String,
        transform: (String) -> String = { nullMessage(it) },
    ) = applyUnderLock(session) { markSkipped(skipped, transform, reason, label, it) }

    companion object {
        private val problemOrder: Comparator<ProblemResponse> =
            compareBy<ProblemResponse>({ it.path }, { it.line }, { it.column })

        private fun formatCount(count: Int, noun: String): String =
            "${"%,d".format(count)} $noun${if (count == 1) "" else "s"}"
    }
}
