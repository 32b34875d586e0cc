package app.sweep

import com.altatix.client.response.WarningSweepResponse
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.io.path.pathString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This excerpt shows part of WarningSweeper: the sweep entry point that resolves a path,
// checks its build units, registers a scan session and then runs or keeps it.
// Used here, declared in other parts:
//   suspend fun scan(path: Path): WarningSweepResponse
//   private suspend fun loadKept(path: Path)
//   private suspend fun resolveRealPath(path: Path): Path
//   private suspend fun reportWarnings(path: Path, session: ScanContext, units: List<BuildUnitResponse>)
//   private suspend fun keepSweep(path: Path, session: ScanContext)
//   private suspend fun doSweep(path: Path, session: ScanContext, jvmGuardrailProductNames: List<String>)
//   private fun publishWarnings()
//   private fun nextRevision(): Long
//   private fun fileExists(path: Path, name: String): Boolean
internal class WarningSweeper(
    private val checker: ProblemChecker,
    private val config: AppConfig,
    private val scope: CoroutineScope,
) : SweepService {
    /** The one lock guarding [sessions]. */
    private val lock = Mutex()

    /** In-memory sweeps, keyed by the folder that was swept. */
    private val sessions = LinkedHashMap<Path, ScanContext>()

    /**
     * Sweeps [path]: checks its build units and registers a sweep, then, if [scanning]
     * is true, compiles in the background to collect compiler warnings; otherwise the
     * warnings are reported and the sweep is kept right away.
     *
     * [unitIds], when non-empty, limits the sweep to those units.
     *
     * A sweep while another is running here returns 409 rather than queueing a second compile.
     */
    override suspend fun sweep(
        path: Path,
        jvmGuardrailProductNames: List<String>,
        dir: String,
        scanning: Boolean,
        unitIds: List<String>,
    ): WarningSweepResponse {
        // Sessions are keyed by the resolved path, so two spellings of the same folder share one
        // session and one 409 check.
        val real = resolveRealPath(path)
        loadKept(real)
        val normalizedDir = PathUtils.normalizePath(dir)
        // A non-empty `dir` is relative, so check that it still exists before scanning
        // rather than running a compile that covers nothing.
        if (normalizedDir.isNotEmpty()) {
            // The existence check is blocking file I/O, so it runs on the IO dispatcher and can be
            // interrupted if the caller is cancelled.
            val present = runInterruptible(Dispatchers.IO) { fileExists(real, normalizedDir) }
            if (!present) {
                throw StatusException(404, "That file or folder is no longer there.")
            }
        }
        val status = checker.checkStatus(real, jvmGuardrailProductNames)
        // Keep only the units under `dir`, and of those only the requested ones.
        val units =
            PathUtils.filterUnitsByDir(status.units, normalizedDir).filterTo(
                ArrayList(),
            ) { unitIds.isEmpty() || it.id in unitIds }
        // This is reached both when the folder has no build units and when none of the requested
        // ids match; both give 404.
        if (units.isEmpty()) {
            throw StatusException(
                404,
                "Nothing here is built by a tool the app knows (Gradle, TypeScript, Python, Go or Cargo)," +
                    " so there are no compiler warnings to read.",
            )
        }
        // Shadows the parameter on purpose: the session records the units actually chosen, so an
        // empty request is stored as every unit under `dir`.
        val unitIds: List<String> = units.map { it.id }

        val session =
            lock.withLock {
                // Only a job that is still active blocks a new sweep, so a finished or cancelled
                // sweep for the same folder is simply replaced below.
                if (sessions[real]?.scanJob?.isActive == true) {
                    throw StatusException(409, "A sweep is still running here. Stop it first.")
                }
                val created =
                    ScanContext(
                        WarningSweepResponse(
                            projectPath = real.pathString,
                            sessionId = UUID.randomUUID().toString(),
                            dir = normalizedDir,
                            unitIds = unitIds,
                            state = if (scanning) "scanning" else "listed",
                            scanning = scanning,
                            revision = nextRevision(),
                        ),
                    )
                sessions[real] = created
                if (scanning) {
                    // Register the job created but not yet started, while still holding the lock.
                    created.scanJob = scope.launch(start = CoroutineStart.LAZY) { doSweep(real, created, jvmGuardrailProductNames) }
                }
                publishWarnings()
                created
            }
        // Start the compile job only now, after registering it: with LAZY the coroutine can't
        // run until start().
        // A non-scanning sweep has no compile to defer: report and keep it here.
        if (scanning) {
            session.scanJob?.start()
        } else {
            reportWarnings(real, session, units)
            keepSweep(real, session)
        }
        // The response is read back through scan(), so it reflects the stored session, which a
        // running compile may already have updated.
        return scan(real)
    }

    /**
     * For example, countLabel(1, "warning") gives "1 warning" and countLabel(1200, "warning")
     * gives "1,200 warnings"; the grouping separator follows the default locale.
     */
    companion object {
        /** Formats [count] with digit grouping followed by [noun], plural unless the count is 1. */
        private fun countLabel(count: Int, noun: String): String =
            "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")
    }
}
