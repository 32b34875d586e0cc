package app.sweep

import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WarningSweeper(
    private val config: ProblemChecker,
    private val store: FixService,
) : SweepService {
    private val lock = Mutex()

    companion object {
        private val problemOrder: Comparator<ProblemResponse> =
            compareBy<ProblemResponse>({ it.path }, { it.line }, { it.column })

        // "1,234 warnings", "1 warning"
        private fun plural(count: Int, noun: String): String {
            // The grouping separator follows the default locale.
            val formatted = "%,d".format(count)
            return formatted + " " + noun + (if (count == 1) "" else "s")
        }
    }

    private class TrackedWarning(
        val key: String,
        val entry: SweepEntry,
        val lines: Map<Int, String>,
    )

    // Builds the requested units and reads their warnings. The sweep state is
    // persisted on every way out, also when the build is cancelled or fails.
    private suspend fun runSweep(path: Path, b: ScanContext, args: List<String>) {
        val units = b.response.units
        try {
            val built = awaitBuiltUnits(path, args, units)
            collectWarnings(path, b, built)
        } catch (e: CancellationException) {
            // The coroutine is already cancelled, so taking the lock needs NonCancellable;
            // otherwise it would throw at once and the stopped flag would never be set.
            withContext(NonCancellable) {
                applyUnderLock(b) { it.copy(stopped = true) }
            }
            // Rethrown so that cancellation still reaches the caller after the state is marked.
            throw e
        } catch (e: FailureCause) {
            applyUnderLock(b) { failWithCause(e, it) }
        } catch (e: Exception) {
            System.err.println("Warnings sweep: the scan failed. ${e::class.simpleName}: ${e.message}")
            applyUnderLock(b) { failScan(it) }
        } finally {
            launchPersist(path, b)
        }
    }

    // Starts the build and waits until every requested unit has reported back.
    private suspend fun awaitBuiltUnits(
        path: Path,
        args: List<String>,
        units: List<String>,
    ): List<BuildUnitResponse> {
        config.build(path, args, units, true)
        val wanted = units.toSet()
        // first suspends until one emission holds exactly the wanted names for this root. Units
        // outside the request are filtered out before the comparison, so extra units do not block
        // it.
        return config.buildUnits()
            .map { byRoot -> byRoot[path].orEmpty().filter { it.name in wanted } }
            .first { found -> found.map { it.name }.toSet() == wanted }
    }

    private suspend fun collectWarnings(path: Path, b: ScanContext, built: List<BuildUnitResponse>) {
        // Takes a snapshot of the response under the lock. Later steps read that snapshot, not
        // b.response.
        val response: WarningSweepResponse = lock.withLock { b.response }
        val problems = config.problems(path).problems
        val matching = problems.filter {
            it.unit in response.units && it.severity == "warning" && SweepScope.covers(response.scope, it.path)
        }
        // Warnings whose file changed after the build are not offered for sweeping.
        val current = matching.filter { !it.stale }.sortedWith(problemOrder)
        val notes = ArrayList<String>()
        built.mapNotNullTo(notes) { unitNote(it, response.scanned) }
        // This counts only stale warnings; the filters above already removed other units,
        // severities and scope.
        val leftOut = matching.size - current.size
        if (leftOut > 0) {
            notes.add(
                plural(leftOut, "warning") + " left out: " + (if (leftOut == 1) "its file" else "their files") +
                    " changed since the build. Scan to read them again."
            )
        }
        applyUnderLock(b) { listProblems(current, this, notes, b, it) }
    }

    // Explains why a unit's warnings may be missing or incomplete, or null when they can be trusted.
    private fun unitNote(unit: BuildUnitResponse, scanned: Boolean): String? = when {
        unit.state == "not_built" ->
            "${unit.name} has not been built, so none of its warnings are known. Scan to read them."
        unit.state == "stopped" ->
            "${unit.name}'s build was stopped, so its warnings may be incomplete."
        // Checked before the plain "failed" case, which handles failures reporting zero errors.
        unit.state == "failed" && unit.errors > 0 ->
            "${unit.name} did not compile (${plural(unit.errors, "error")}), so its warnings may be incomplete: a compiler stops at its errors."
        unit.state == "failed" ->
            "${unit.name}'s build failed without naming a file, so its warnings may be incomplete. Its output in the Run panel says why."
        !scanned && unit.tool == "gradle" ->
            "${unit.name}'s warnings are what its last build said. Gradle compiles only what changed, so a scan may find more."
        else -> null
    }

    private fun toSweepWarning(b: ScanContext, problem: ProblemResponse, note: String? = null): SweepWarningResponse {
        // Ids keep counting on the same context, for example "w1" then "w2", so they stay unique
        // across calls.
        b.warningNumber += 1
        return SweepWarningResponse(
            "w" + b.warningNumber,
            problem.unit,
            problem.path,
            problem.line,
            problem.column,
            problem.endLine,
            problem.endColumn,
            problem.message,
            problem.code,
            problem.tool,
            WarningMessages.shortForm(problem.message),
            note = note,
        )
    }
}
