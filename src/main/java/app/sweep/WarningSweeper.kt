package app.sweep

import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.fix.FixedEdit
import com.altatix.warnings.fix.PlacedEdit
import com.altatix.warnings.store.KeptSweep
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Warnings sweeps per folder: [SweepService] on top of [store].
 */
class WarningSweeper(
    private val config: ProblemChecker,

    private val sweepClient: AppConfig,

    private val store: FixService,

    private val fixPlanner: FixPlanner = FixPlanner.fixing(),
    private val maxParallel: Int = 3,
    private val clock: () -> Long = { System.currentTimeMillis() },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val index: WarningStore = DefaultWarningStore()
) : SweepService {

    // SupervisorJob: one failing sweep does not cancel the others on this scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Mutex()

    private val sessions = LinkedHashMap<Path, SweepState>()

    /**
     * Which folders the kept sweep has been read for. So a folder is read in once for good — absent
     * from disk is not the same as not read in, or every open would re-read a sweep that is not
     * there.
     */
    private val loaded = HashSet<Path>()

    private val setMutex = Mutex()

    private val published = MutableStateFlow<List<WarningSweepResponse>>(emptyList())

    private val fixer = FixApplier(store)

    private var revision = 0L

    override val warnings: StateFlow<List<WarningSweepResponse>> = published.asStateFlow()

    override suspend fun start(
        path: Path
    ): WarningSweepResponse {
        val folder = resolveRealPath(
            path = path
        )
        loadKept(folder = folder)
        // With no session yet, a bare response that holds only the folder path.
        return lock.withLock { sessions[folder]?.response } ?: WarningSweepResponse(folder.toString())
    }

    /**
     * Read the kept sweep in from disk, once per run.
     *
     * The disk read runs outside [lock], on the IO dispatcher.
     */
    private suspend fun loadKept(
        folder: Path
    ) {
        // Checked under the lock but read outside it, so two callers may both read the same
        // folder; the second check below lets only the first one apply its result.
        if (lock.withLock { folder in loaded }) return
        val stored: KeptSweep? =
            try {
                // Interruptible so cancelling the caller can interrupt a blocking disk read.
                runInterruptible(Dispatchers.IO) { this.store.load(folder = folder) }
            } catch (cause: CancellationException) {
                // Rethrown so a cancelled read is not taken for an unreadable file by the catch
                // below.
                throw cause
            } catch (cause: Exception) {
                // Nothing readable: the folder behaves as if it had never been kept.
                System.err.println(
                    "Warnings sweep: the kept sweep could not be read. ${cause::class.simpleName}: ${cause.message}"
                )
                null
            }
        lock.withLock {
            // A caller that lost the race finds the folder already marked and drops its copy.
            if (folder !in loaded) {
                loaded += folder
                // A session started while the disk was being read wins over the kept sweep.
                if (stored != null && folder !in sessions) {
                    // Keeps revision from falling below the kept sweep's revision before
                    // nextRevision() is taken.
                    revision =
                        maxOf(a = revision, b = stored.sweep.revision)
                    val state =
                        SweepState(
                            response = stored.sweep.copy(notes = (stored.sweep.notes + "This is the sweep from before the app started again. The code may have changed since: scan again for a fresh list.").distinct(), revision = nextRevision(), stale = true)
                        )
                    for ((file, set) in stored.fixes) state.fixes[file] =
                        PendingFix(
                            name = set.original,
                            fix =
                                FixBundle(
                                    before = set.before,
                                    after = set.after,
                                    edits = set.edits.map { edit -> FixedEdit(PlacedEdit(edit.index, edit.from, edit.to, edit.insert), edit.warnings) },
                                    skipped = set.skipped
                                ),
                            asked = set.asked
                        )
                    // Highest file order; a file without one counts as 0, and no files give 0.
                    state.written =
                        stored.sweep.files
                            .maxOfOrNull { file -> file.order ?: 0 } ?: 0
                    // Taken from the highest id of the form "w<number>": ids "w3" and "w12" give
                    // 12. Ids that do not parse count as 0, and no warnings give 0.
                    state.fixCount =
                        stored.sweep.warnings
                            .maxOfOrNull { warning -> warning.id
                                .removePrefix(prefix = "w")
                                .toIntOrNull() ?: 0 } ?: 0
                    sessions[folder] = state
                    publish()
                }
            }
        }
    }

    /**
     * Launches the sweep of [folder] on [scope] and hands the job to [state].
     */
    private fun launchPersist(
        folder: Path,
        state: SweepState
    ) {
        state.job = scope.launch { sweepFolder(folder, state) }
    }

    /** A fix read back for one file: its original name, the fix itself and the questions asked. */
    private class PendingFix(
        val name: String,
        val fix: FixBundle,
        val asked: Map<Int, String>
    )

    companion object {
        /** The count with thousands separators and the noun, in the plural unless the count is one. */
        private fun countLabel(count: Int, noun: String): String =
            "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")

        private val activeStates =
            setOf(
                "waiting",
                "installing",
                "building"
            )

        private val finishedStates =
            setOf(
                "listed",
                "done",
                "stopped",
                "failed"
            )

        private val fixableStates =
            setOf(
                "found",
                "skipped",
                "remains",
                "undone"
            )

        private val fixStates = setOf("waiting", "fixing")

        private val reversibleStates =
            setOf(
                "written",
                "fixed",
                "remains",
            )

        /** Problems by path, then line, then column. */
        private val problemOrder: Comparator<ProblemResponse> = compareBy(::pathKey, ::lineKey, ::columnKey)
    }
}
