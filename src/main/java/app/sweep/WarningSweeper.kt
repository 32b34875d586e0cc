package app.sweep

import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.SweepEditResponse
import com.altatix.client.response.SweepFileResponse
import com.altatix.client.response.SweepFixResponse
import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange
import com.altatix.notification.Work
import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.FixWarning
import com.altatix.warnings.fix.FixedEdit
import com.altatix.warnings.fix.PlacedEdit
import com.altatix.warnings.store.KeptEdit
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlin.io.path.pathString
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Warnings sweeps per folder: [SweepService] on top of [fixService].
 */
class WarningSweeper(
    private val checker: ProblemChecker,

    private val folderFiles: AppConfig,

    private val fixService: FixService,

    private val fixPlanner: FixPlanner = FixPlanner.fixing(),
    private val maxParallel: Int = 3,
    private val clock: () -> Long = { System.currentTimeMillis() },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val index: WarningStore = DefaultWarningStore()
) : SweepService {

    // SupervisorJob: one failing sweep does not cancel the others on this scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /** The one lock guarding [sessions]. */
    private val lock = Mutex()

    /** In-memory sweeps, keyed by the folder that was swept. */
    private val sessions = LinkedHashMap<Path, SweepState>()

    /**
     * Which folders the kept sweep has been read for. So a folder is read in once for good — absent
     * from disk is not the same as not read in, or every open would re-read a sweep that is not
     * there.
     */
    private val loaded = HashSet<Path>()

    private val saveLock = Mutex()

    private val published = MutableStateFlow<List<WarningSweepResponse>>(emptyList())

    private val fixer = FixApplier(fixService)

    private var revision = 0L

    override fun observeWarnings(): StateFlow<List<WarningSweepResponse>> = published.asStateFlow()

    override suspend fun scan(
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
                runInterruptible(Dispatchers.IO) { index.findLatestSweep(folder.toString()) }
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
                loaded.add(folder)
                // A session started while the disk was being read wins over the kept sweep.
                if (stored != null && folder !in sessions) {
                    // Keeps revision from falling below the kept sweep's revision before
                    // nextRevision() is taken.
                    revision =
                        maxOf(revision, stored.sweep.revision)
                    val state =
                        SweepState(
                            response = stored.sweep.copy(notes = (stored.sweep.notes + "This is the sweep from before the app started again. The code may have changed since: scan again for a fresh list.").distinct(), revision = nextRevision(), stale = true)
                        )
                    for ((file, kept) in stored.fixes) state.fixes[file] =
                        PendingFix(
                            original = kept.original,
                            fix =
                                FixBundle(
                                    original = kept.before,
                                    fixed = kept.after,
                                    edits = kept.edits.map { edit -> FixedEdit(PlacedEdit(edit.index, edit.from, edit.to, edit.insert), edit.warnings) },
                                    messages = kept.skipped
                                ),
                            labels = kept.asked
                        )
                    // Highest file order; a file without one counts as 0, and no files give 0.
                    state.written =
                        stored.sweep.files
                            .maxOfOrNull { file -> file.order ?: 0 } ?: 0
                    // Taken from the highest id of the form "w<number>": ids "w3" and "w12" give
                    // 12. Ids that do not parse count as 0, and no warnings give 0.
                    state.warningNumber =
                        stored.sweep.warnings
                            .maxOfOrNull { warning -> warning.id
                                .removePrefix(prefix = "w")
                                .toIntOrNull() ?: 0 } ?: 0
                    sessions[folder] = state
                    publishWarnings()
                }
            }
        }
    }

    /**
     * Launches the keeping of [folder]'s sweep on [scope] and hands the job to [state].
     */
    private fun launchPersist(
        folder: Path,
        state: SweepState
    ) {
        state.saveJob = scope.launch { keepSweep(folder, state) }
    }

    // The sweep entry point resolves a path,
    // checks its build units, registers a scan session and then runs or keeps it.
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
        args: List<String>,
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
        val status = checker.checkStatus(real, args)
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
                if (sessions[real]?.job?.isActive == true) {
                    throw StatusException(409, "A sweep is still running here. Stop it first.")
                }
                val created =
                    SweepState(
                        WarningSweepResponse(
                            path = real.pathString,
                            id = UUID.randomUUID().toString(),
                            scope = normalizedDir,
                            units = unitIds,
                            phase = if (scanning) "scanning" else "listed",
                            scanned = scanning,
                            revision = nextRevision(),
                        ),
                    )
                sessions[real] = created
                if (scanning) {
                    // Register the job created but not yet started, while still holding the lock.
                    created.job = scope.launch(start = CoroutineStart.LAZY) { runSweep(real, created, args) }
                }
                publishWarnings()
                created
            }
        // Start the compile job only now, after registering it: with LAZY the coroutine can't
        // run until start().
        // A non-scanning sweep has no compile to defer: report and keep it here.
        if (scanning) {
            session.job?.start()
        } else {
            collectWarnings(real, session, units)
            keepSweep(real, session)
        }
        // The response is read back through scan(), so it reflects the stored session, which a
        // running compile may already have updated.
        return scan(real)
    }

    // Builds the requested units and reads their warnings. The sweep state is
    // persisted on every way out, also when the build is cancelled or fails.
    private suspend fun runSweep(path: Path, state: SweepState, args: List<String>) {
        val units = state.response.units
        try {
            val built = awaitBuiltUnits(path, args, units)
            collectWarnings(path, state, built)
        } catch (e: CancellationException) {
            // The coroutine is already cancelled, so taking the lock needs NonCancellable;
            // otherwise it would throw at once and the stopped flag would never be set.
            withContext(NonCancellable) {
                applyUnderLock(state) { it.copy(phase = "stopped") }
            }
            // Rethrown so that cancellation still reaches the caller after the state is marked.
            throw e
        } catch (e: FailureCause) {
            applyUnderLock(state) { failWithCause(e, it) }
        } catch (e: Exception) {
            System.err.println("Warnings sweep: the scan failed. ${e::class.simpleName}: ${e.message}")
            applyUnderLock(state) { failScan(it) }
        } finally {
            launchPersist(path, state)
        }
    }

    // Starts the build and waits until every requested unit has reported back.
    private suspend fun awaitBuiltUnits(
        path: Path,
        args: List<String>,
        units: List<String>,
    ): List<BuildUnitResponse> {
        checker.build(path, args, units, true)
        val wanted = units.toSet()
        // first suspends until one emission holds exactly the wanted ids for this root. Units
        // outside the request are filtered out before the comparison, so extra units do not block
        // it.
        return checker.buildUnits()
            .map { byRoot -> byRoot[path].orEmpty().filter { it.id in wanted } }
            .first { found -> found.map { it.id }.toSet() == wanted }
    }

    private suspend fun collectWarnings(path: Path, state: SweepState, built: List<BuildUnitResponse>) {
        // Takes a snapshot of the response under the lock. Later steps read that snapshot, not
        // state.response.
        val response: WarningSweepResponse = lock.withLock { state.response }
        val problems = checker.problems(path).problems
        val matching = problems.filter {
            it.unit in response.units && it.severity == "warning" && PathUtils.isInside(response.scope, it.path)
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
        applyUnderLock(state) { listProblems(current, this, notes, state, it) }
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

    private fun toSweepWarning(state: SweepState, problem: ProblemResponse, note: String? = null): SweepWarningResponse {
        // Ids keep counting on the same context, for example "w1" then "w2", so they stay unique
        // across calls.
        state.warningNumber += 1
        return SweepWarningResponse(
            "w" + state.warningNumber,
            problem.unit,
            problem.path,
            problem.line,
            problem.column,
            problem.endLine,
            problem.endColumn,
            problem.message,
            problem.code,
            problem.tool,
            QuoteElider.elideQuotes(problem.message),
            note = note,
        )
    }

    /** Fix only the selected warnings, or every fixable warning when no ids are selected. */
    override suspend fun sweepSelected(
            directory: Path,
            args: List<String>,
            warningIds: List<String>,
    ): WarningSweepResponse {
        val resolvedDirectory = resolveRealPath(directory)
        loadKept(resolvedDirectory)
        fixService.reset()
        val errors = errorsByUnitId(resolvedDirectory)
        val job =
                lock.withLock {
                    // A missing or idle session means this directory has not been scanned, so the request is
                    // rejected with 404.
                    val session =
                            sessions[resolvedDirectory].takeIf {
                                it != null && it.response.phase != "idle"
                            } ?: throw StatusException(404, "No warnings are listed here yet. Scan first.")
                    // A second sweep is refused with 409 while the session's job is still active.
                    if (session.job?.isActive == true) {
                        throw StatusException(409, "This sweep is still running. Stop it first.")
                    }
                    if (session.response.phase !in finishedStates) {
                        throw StatusException(409, "These warnings cannot be fixed now. Scan again.")
                    }
                    // An empty id list selects every warning in a fixable state; ids not listed are ignored.
                    val selected =
                            session.response.warnings.filter { row ->
                                (warningIds.isEmpty() || row.id in warningIds) && row.state in fixableStates
                            }
                    if (selected.isEmpty()) {
                        throw StatusException(400, "None of those warnings can be fixed now.")
                    }
                    val selectedIds = selected.map(SweepWarningResponse::id).toSet()
                    // A file with several selected warnings still gets a single waiting entry.
                    val selectedFiles = selected.map(SweepWarningResponse::path).distinct()
                    val waitingWarnings =
                            session.response.warnings.map { row ->
                                if (row.id in selectedIds) row.copy(state = "waiting", error = null) else row
                            }
                    // Entries for the selected files are dropped and re-added at the end as waiting, so each
                    // path appears once.
                    val filesAfterFixes = session.response.files.filterNot { file -> file.path in selectedFiles }
                    val waitingFiles = selectedFiles.map { path -> SweepFileResponse(path, "waiting") }
                    session.response =
                            session.response.copy(
                                    phase = "fixing",
                                    warnings = waitingWarnings,
                                    files = filesAfterFixes + waitingFiles,
                                    newErrors = null,
                                    error = null,
                                    revision = nextRevision(),
                            )
                    // Created lazy so the job is stored on the session before the body can run; it is
                    // started only after withLock returns, so applyChanges never begins while this block
                    // still holds lock.
                    session.job =
                            scope.launch(start = CoroutineStart.LAZY) {
                                applyChanges(resolvedDirectory, session, args, selectedIds, errors)
                            }
                    publishWarnings()
                    session.job
                }
        job?.start()
        return scan(resolvedDirectory)
    }

    /** Fixes the chosen warnings file by file, reconciles the files that were written, and
     * reports the outcome on the progress entry. */
    private suspend fun applyChanges(
        folder: Path,
        sweep: SweepState,
        args: List<String>,
        selection: Set<String>,
        errors: Map<String, Int>
    ) {
        val progress = fixPlanner.begin(
            Work(
                id = "warning-fix",
                label = "Warning fixes",
                book = folder.toString()
            )
        )
        try {
            // Takes a snapshot under the lock so workers do not read the sweep while it changes.
            val chosenWarnings = lock.withLock { sweep.response.warnings.filter { it.id in selection } }
            val byFile = chosenWarnings.groupBy { it.path }
            // Workers drain a shared queue of files.
            val fileQueue = Channel<Map.Entry<String, List<SweepWarningResponse>>>(Channel.UNLIMITED)
            byFile.entries.forEach { fileQueue.trySend(it) }
            // Closing after queueing lets each worker's loop end once the queue drains.
            fileQueue.close()
            var done = 0
            var unreached = 0
            coroutineScope {
                // Workers are capped by file count, so no files means no workers.
                repeat(minOf(maxParallel, byFile.size)) {
                    launch {
                        for ((path, warnings) in fileQueue) {
                            try {
                                // Counts the files the model could not be reached for.
                                if (!fixFile(sweep, path, warnings)) unreached += 1
                            } finally {
                                // Counted even when a file fails, so done equal to the file count
                                // means every file was attempted.
                                done += 1
                            }
                        }
                    }
                }
            }
            // Only files from this batch that reached "written" are reconciled.
            val writtenPaths = lock.withLock {
                sweep.response.files
                    .filter { it.path in byFile && it.state == "written" }.map { it.path }
            }
            // An empty selection also lands here, since zero files attempted equals zero files
            // grouped.
            if (writtenPaths.isEmpty() && done == byFile.size && unreached == done) {
                // Every file was attempted and the model could not be reached for any of them.
                applyUnderLock(sweep, ::failFix)
                progress.fail(
                    "The model could not be reached, so nothing was fixed. Check the " +
                        "provider in Settings, then fix again."
                )
                return
            }
            if (writtenPaths.isNotEmpty()) {
                reconcileSweep(folder, sweep, args, writtenPaths.toSet(), errors)
            }
            val response = applyUnderLock(sweep, ::markDone)
            progress.done(summarizeSweep(response, selection))
        } catch (e: CancellationException) {
            // NonCancellable lets resolveFix suspend while the job is cancelled, and the rethrow
            // keeps cancellation propagating.
            withContext(NonCancellable) {
                resolveFix(folder, sweep)
            }
            progress.cancel()
            throw e
        } catch (e: Exception) {
            System.err.println("Warnings sweep: fixing failed. ${e::class.simpleName}: ${e.message}")
            withContext(NonCancellable) {
                resolveFix(folder, sweep, "failed", "The fixes could not be finished. What was written stays written, and can be put back.")
            }
            progress.fail("The fixes could not be finished.")
        } finally {
            // Persists on every exit, including the early return and the cancellation rethrow.
            launchPersist(folder, sweep)
        }
    }

    /**
     * While the context's phase is "checking", asks the checker for the status of every
     * unit and ignores the results and failures; then applies the outcome built from
     * [phase] and [reason] under the lock.
     */
    private suspend fun resolveFix(
        path: Path,
        context: SweepState,
        phase: String = "stopped",
        reason: String? = null,
    ) {
        // The phase is read under the lock; the unit checks run after it is released.
        val inChecking = lock.withLock { context.response.phase == "checking" }
        if (inChecking) {
            // The unit list comes from a fresh read of the response outside the lock, not from the one
            // the phase was read from.
            for (unit in context.response.units) {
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

    private suspend fun fixFile(state: SweepState, path: String, warnings: List<SweepWarningResponse>): Boolean {
        val fixing = warnings.map { it.id }.toSet()
        // The same id set is used for every outcome report below.
        applyUnderLock(state) { markFixing(fixing, path, it) }
        val file =
            try {
                folderFiles.read(path)
            } catch (_: ReadFailure) {
                skipFile(state, path, fixing, "The file could not be read.")
                return true
            }
        // The limit is exclusive: a file of exactly 200,000 characters is still sent.
        if (file.text.length > MAX_FILE_SIZE) {
            skipFile(
                state,
                path,
                fixing,
                "The file is too large to be fixed in one go (${String.format("%,d", file.text.length)} characters)."
            )
            return true
        }

        // Number the warnings so the model can refer back to them.
        val numbered = warnings.mapIndexed { index, warning -> index + 1 to warning }
        val bundle =
            FixRequest(
                path = path,
                text = file.text,
                warnings = numbered.map { (number, warning) ->
                    FixWarning(number, warning.line, warning.column, warning.message, warning.code)
                }
            ).let { request ->
                try {
                    fixer.fix(request, state.response.id)
                } catch (cause: CancellationException) {
                    // Cancellation is passed on, not recorded as a failed fix.
                    throw cause
                } catch (cause: Exception) {
                    // A coded failure reports its error code. Any other failure reports its class
                    // name.
                    val reason = (cause as? CodedException)?.errorCode() ?: cause::class.simpleName
                    System.err.println("Warnings sweep: no fix for $path. $reason: ${cause.message}")
                    skipFile(state, path, fixing, "The model could not be reached for this file.")
                    // Only an unreachable model gives false. Every other outcome, including
                    // unreadable or oversized files, gives true.
                    return false
                }
            }
        // Map the model's warning numbers back to the warnings' ids.
        val byNumber = numbered.associate { (number, warning) -> number to warning.id }
        if (bundle.edits.isEmpty()) {
            // The model made no edits to this file.
            skipFile(state, path, fixing, null) { id -> skipReason(byNumber, bundle, id) }
            return true
        }

        // The write and the state update run without cancellation, so a fix that has been written
        // is always recorded in the state as well.
        withContext(NonCancellable) {
            try {
                folderFiles.write(path, bundle.fixed, file.version, Author.ASSISTANT, state.response.id)
            } catch (_: ReadFailure) {
                // The fix could not be written; report it for this file.
                skipFile(
                    state,
                    path,
                    fixing,
                    "The file changed while it was being fixed, so its fix was not written."
                )
                return@withContext
            }
            // Only the state update is done under the lock.
            lock.withLock {
                // An earlier pending fix for this path keeps its text, so the stored text stays
                // the file as it was before the first fix of this sweep.
                val pending = PendingFix(state.fixes[path]?.original ?: file.text, bundle, byNumber)
                state.fixes[path] = pending
                state.written++
                // Pin what the model decided for each of this file's warnings.
                val now = bundle.warningNumbers
                    .mapNotNull { number -> byNumber[number] }
                    .toSet()
                val messages =
                    bundle.messages
                        .mapNotNull { (number, message) ->
                            byNumber[number]?.let { it to message }
                        }
                        .toMap()
                val warnings = state.response.warnings.map { warning ->
                    when {
                        // Warnings the model reports as handled become "written". The rest of this
                        // file's warnings become "skipped" with the model's message, if any.
                        // Warnings of other files are left as they are.
                        warning.id in now -> warning.copy(state = "written", note = null)
                        warning.id in fixing -> warning.copy(state = "skipped", note = messages[warning.id])
                        else -> warning
                    }
                }
                val files = state.response.files.map {
                    if (it.path == path) {
                        // The file gets the running count of written files, so the third file
                        // written in this sweep gets 3.
                        it.copy(state = "written", fixes = bundle.edits.size, order = state.written, note = null, errorCount = 0)
                    } else {
                        it
                    }
                }
                state.response = state.response.copy(warnings = warnings, files = files, revision = nextRevision())
                publishWarnings()
            }
        }
        return true
    }

    // Rechecks the swept files once the fixes are written: builds the touched units, matches the
    // problems the build still reports to the warnings and stores the updated sweep under the lock.
    private suspend fun reconcileSweep(
        path: Path,
        session: SweepState,
        args: List<String>,
        paths: Set<String>,
        counts: Map<String, Int>,
    ) {
        val first = applyUnderLock(session) { markChecking(it) }
        val scoped = first.warnings.filter { it.path in paths }
        val units = scoped.map { it.unit }.distinct()
        val builds = awaitBuiltUnits(path, args, units)
        /**
         * A failed build that reports no errors is treated as unreadable. Its warnings stay as
         * they were, and a note is added for it.
         */
        val doneIds = builds.filter { it.state == "passed" || (it.state == "failed" && it.errors > 0) }.map { it.id }.toSet()
        val messages = builds.filter { it.id !in doneIds }
            .map { "The check of ${it.name} could not be read, so its fixes are written but not checked. Its output in the Run panel says why." }
        val problems = checker.problems(path).problems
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
                    ?.takeIf { warning.path in paths }?.fix?.lineMap?.mapRange(warning.line)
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
            val newWarnings = fileProblems.sortedWith(problemOrder).map { toSweepWarning(session, it, "New since the fixes.") }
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
                current.copy(warnings = allWarnings, files = files, notes = notes, newErrors = unfixedErrors, revision = nextRevision())
            publishWarnings()
        }
    }

    private suspend fun skipFile(
        session: SweepState,
        path: String,
        skipped: Set<String>,
        reason: String?,
        transform: (String) -> String = { noReason(it) },
    ) = applyUnderLock(session) { markSkipped(skipped, transform, reason, path, it) }

    override suspend fun rescan(path: Path): WarningSweepResponse {
        val resolved = resolveRealPath(path)
        loadKept(resolved)

        // Let any scan or fix already running on the stored session finish
        // first, so the rescan does not run beside them; a sweep scan is
        // cancelled rather than waited on.
        val prior = lock.withLock { sessions[resolved] }
        // The session is read under the lock, but the jobs are awaited after the lock is released,
        // so a job that needs the lock can still finish.
        prior?.job?.cancelAndJoin()
        prior?.saveJob?.join()
        return scan(resolved)
    }

    /** Compile errors per build unit id for the project at [path]; empty if the compiler has no status for it. */
    private fun errorsByUnitId(path: Path): Map<String, Int> =
        (checker.compilerStatuses().value.firstOrNull { it.root == path.toString() }?.units ?: emptyList())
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

    // Undoes the fixes
    // written for one file or for all files, keeps the sweep record and returns the refreshed sweep.
    override suspend fun sweepFile(path: Path, file: String?): WarningSweepResponse {
        /**
          * Resolving first makes different spellings of one folder share a single session.
          */
        val realPath = resolveRealPath(path)
        loadKept(realPath)
        /**
          * Only the selection runs under the lock; the file writes below run after it is released.
          */
        val (session, changes) = lock.withLock {
            val scanned = sessions[realPath] ?: throw StatusException(404, "Nothing was fixed here.")
            if (scanned.job?.isActive == true) throw StatusException(409, "This sweep is still running. Stop it first.")
            // A written file with no kept fix record is skipped without error.
            val changes = scanned.response.files
                .filter { it.state == "written" && (file == null || it.path == file) }
                .mapNotNull { item ->
                    scanned.fixes[item.path]?.let { fixed -> FileChange(item.path, fixed.fix.fixed, fixed.original) }
                }
            if (changes.isEmpty()) {
                throw StatusException(404, if (file == null) "No fix is left to put back." else "That file has no fix to put back.")
            }
            scanned to changes
        }

        // Each file is put back on its own so that one changed file does not stop the others.
        val restored = changes
            .filter { change -> folderFiles.commit(listOf(change), Author.USER).complete }
            .map { it.path }
            .toSet()
        /**
          * Paths whose commit did not complete keep their fix record and written state, so a later undo
          * can try them again.
          */
        val changedSinceFix = changes.map { it.path }.toSet() - restored

        lock.withLock {
            // Dropping the record means a repeated undo of this file finds nothing and gets 404.
            restored.forEach { session.fixes.remove(it) }
            val responseWarnings = session.response.warnings.map { warning ->
                if (warning.path in restored && warning.state in reversibleStates) warning.copy(state = "undone") else warning
            }
            val responseFiles = session.response.files.map { item ->
                when (item.path) {
                    in restored -> item.copy(state = "undone", note = null, fixes = 0)
                    in changedSinceFix -> item.copy(note = "It changed since its fix, so it was not put back.")
                    else -> item
                }
            }

            session.response = session.response.copy(warnings = responseWarnings, files = responseFiles, revision = nextRevision())
            publishWarnings()
        }

        keepSweep(realPath, session)
        /**
          * The response comes from a fresh scan, not from the edited record.
          */
        return scan(realPath)
    }

    override suspend fun applyFix(root: Path, path: String, sweepId: String?): SweepFixResponse {
        val key = resolveRealPath(root)
        loadKept(key)
        lock.lock()
        try {
            // A live session counts only when no sweepId is given or its response id matches. Otherwise
            // the kept copy on disk is used.
            val state = sessions[key]?.takeIf { sweepId == null || it.response.id == sweepId }
            // With no sweepId and no live session, this is a 404 without any disk lookup. Disk is
            // searched only for an explicit sweepId.
            if (state == null && sweepId == null) {
                throw StatusException(404, "That file has no fix to show.")
            }
            if (state != null) {
                // A matching live session without a fix for this file throws here. It never falls back to
                // disk.
                val pending = state.fixes[path]
                    ?: throw StatusException(404, "That file has no fix to show.")
                // Warning indices with no entry in labels are dropped from an edit's labels.
                return SweepFixResponse(
                    warningId = path,
                    before = pending.fix.original,
                    after = pending.fix.fixed,
                    edits = pending.fix.edits.map { edit ->
                        SweepEditResponse(
                            from = edit.placed.from,
                            to = edit.placed.to,
                            insert = edit.placed.insert,
                            labels = edit.warnings.mapNotNull { pending.labels[it] },
                        )
                    },
                )
            }
        } finally {
            // The lock is released before the blocking disk read below, so other callers are not held up
            // by IO.
            lock.unlock()
        }
        // No live sweep matched: fall back to the fix kept on disk.
        val kept = runInterruptible(Dispatchers.IO) { findKeptFix(key, sweepId, path) }
            ?: throw StatusException(404, "That file has no fix to show.")
        return SweepFixResponse(
            warningId = path,
            before = kept.before,
            after = kept.after,
            edits = kept.edits.map { edit ->
                SweepEditResponse(from = edit.from, to = edit.to, insert = edit.insert, labels = edit.warnings.mapNotNull { kept.asked[it] })
            },
        )
    }

    override suspend fun listSummaries(root: Path): List<SweepSummaryResponse> {
        val realRoot = resolveRealPath(root)
        loadKept(realRoot)
        val onDisk = runInterruptible(Dispatchers.IO) { listKeptSweeps(realRoot) }
        val live = lock.withLock {
            // Sweeps that are still running are left out of the list.
            val state = sessions[realRoot]?.takeIf { it.response.phase in finishedStates }
            state?.response?.let { response ->
                val wrote = onDisk.find { it.id == response.id }?.savedAt ?: clock()
                SweepSummarizer.summarize(response, wrote, state.fixes.keys)
            }
        }
        // The live summary comes first, and its on-disk twin with the same id is dropped.
        return if (live == null) onDisk else listOf(live) + onDisk.filterNot { it.id == live.id }
    }

    override suspend fun checkFile(root: Path, sweepId: String): WarningSweepResponse {
        val key = resolveRealPath(root)
        loadKept(key)
        val state = lock.withLock {
            sessions[key]?.response?.takeIf { it.id == sweepId && it.phase in finishedStates }
        }
        if (state != null) return state
        return runInterruptible(Dispatchers.IO) { loadSweepResponse(key, sweepId) }
            ?: throw StatusException(404, "That sweep is no longer kept.")
    }

    internal fun findKeptFix(root: Path, sweepId: String?, path: String): KeptFix? =
        sweepId?.let { index.findFix(root.toString(), it, path) }

    private fun listKeptSweeps(root: Path): List<SweepSummaryResponse> =
        index.list(root.toString())

    private fun loadSweepResponse(root: Path, sweepId: String): WarningSweepResponse? =
        index.findSweep(root.toString(), sweepId)

    /**
     * Keeps the fixes of a finished sweep in the store. Runs non-cancellable; a failed save is
     * only logged.
     */
    private suspend fun keepSweep(path: Path, sweepState: SweepState) {
        /**
         * NonCancellable lets the save finish even when the calling coroutine has already been
         * cancelled.
         */
        withContext(NonCancellable) { saveIfFinished(path, sweepState) }
    }

    /**
     * Under both locks, re-checks that the session still holds this sweep in a fixable phase and
     * builds the kept sweep from it; then saves it while still holding [saveLock]. A failed
     * save is logged.
     */
    private suspend fun saveIfFinished(path: Path, sweepState: SweepState) {
        saveLock.withLock {
            // [lock] is held only while the snapshot is built and is released before the
            // blocking save. [saveLock] is taken first, so nested acquisition keeps that order.
            val sweep = lock.withLock {
                // Identity, not equality, is checked, so a newer state stored for the same path is
                // never overwritten by an older sweep. The return leaves the whole function, and
                // both locks are released without saving.
                if (sessions[path] !== sweepState || sweepState.response.phase !in finishedStates) return
                val response = sweepState.response
                val fixes = sweepState.fixes
                KeptSweep(
                    sweep = response,
                    fixes = fixes.mapValues { (_, foundFix) ->
                        KeptFix(
                            original = foundFix.original,
                            before = foundFix.fix.original,
                            after = foundFix.fix.fixed,
                            edits = foundFix.fix.edits.map { bundleEdit ->
                                KeptEdit(
                                    index = bundleEdit.placed.index,
                                    from = bundleEdit.placed.from,
                                    to = bundleEdit.placed.to,
                                    insert = bundleEdit.placed.insert,
                                    warnings = bundleEdit.warnings
                                )
                            },
                            skipped = foundFix.fix.messages,
                            asked = foundFix.labels
                        )
                    }
                )
            }
            try {
                // The store call blocks, so it runs on the IO dispatcher.
                runInterruptible(Dispatchers.IO) {
                    index.saveSweep(path.toString(), sweep)
                }
            } catch (e: Exception) {
                System.err.println("Warnings sweep: the sweep could not be kept. " +
                    "${e::class.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * The folder's real path, so different spellings of one folder share one session.
     *
     * @throws StatusException 404 when the folder is not there
     */
    private suspend fun resolveRealPath(path: Path): Path =
        try {
            runInterruptible(Dispatchers.IO) { path.toRealPath() }
        } catch (_: IOException) {
            throw StatusException(404, "That folder is no longer there.")
        }

    /** Whether [name], relative to the folder [path], is there. */
    private fun fileExists(path: Path, name: String): Boolean = Files.exists(path.resolve(name))

    /** Hands every session's response to [observeWarnings]; called under [lock]. */
    private fun publishWarnings() {
        published.value = sessions.values.map { it.response }
    }

    /** The next revision; every change of a response takes one. Called under [lock]. */
    private fun nextRevision(): Long = ++revision

    /**
     * Under [lock], replaces [state]'s response with what [transform] makes of it, at a new
     * revision, and publishes it.
     *
     * @return the new response
     */
    private suspend fun applyUnderLock(
        state: SweepState,
        transform: (WarningSweepResponse) -> WarningSweepResponse
    ): WarningSweepResponse =
        lock.withLock {
            state.response = transform(state.response).copy(revision = nextRevision())
            publishWarnings()
            state.response
        }

    /** Lists [problems] as the sweep's warnings, numbered on [state], with [notes]. */
    private fun listProblems(
        problems: List<ProblemResponse>,
        sweeper: WarningSweeper,
        notes: List<String>,
        state: SweepState,
        response: WarningSweepResponse
    ) = response.copy(phase = "listed", warnings = problems.map { sweeper.toSweepWarning(state, it) }, notes = notes)

    /** Ends a scan that failed for a reason it could not name. */
    private fun failScan(response: WarningSweepResponse) =
        response.copy(phase = "failed", error = "The scan could not be finished. Scan again.")

    /** Ends a scan whose build could not start, with the sentence [cause] gives. */
    private fun failWithCause(cause: FailureCause, response: WarningSweepResponse) =
        response.copy(phase = "failed", error = cause.message)

    /** Marks the warnings [ids] and their file [path] as being fixed. */
    private fun markFixing(ids: Set<String>, path: String, response: WarningSweepResponse) =
        response.copy(
            warnings = response.warnings.map { if (it.id in ids) it.copy(state = "fixing") else it },
            files = response.files.map { if (it.path == path) it.copy(state = "fixing") else it }
        )

    /**
     * Marks the warnings [ids] of the file [path] skipped, each noted with [reason] or, when that is
     * null, with what [transform] gives for its id.
     */
    private fun markSkipped(
        ids: Set<String>,
        transform: (String) -> String,
        reason: String?,
        path: String,
        response: WarningSweepResponse
    ) = response.copy(
        warnings = response.warnings.map { if (it.id in ids) it.copy(state = "skipped", note = reason ?: transform(it.id)) else it },
        files = response.files.map { if (it.path == path) it.copy(state = "skipped", note = reason) else it }
    )

    /** The written fixes are being checked by a build. */
    private fun markChecking(response: WarningSweepResponse) = response.copy(phase = "checking")

    /** The fixes are finished. */
    private fun markDone(response: WarningSweepResponse) = response.copy(phase = "done")

    /** No file could be fixed because the model could not be reached. */
    private fun failFix(response: WarningSweepResponse) =
        response.copy(phase = "failed", error = "The model could not be reached, so nothing was fixed.")

    /**
     * Ends fixes that did not finish in [phase] with [reason]: warnings and files still waiting or
     * being fixed go back to how they were before the fix.
     */
    private fun applyFileOutcome(phase: String, reason: String?, response: WarningSweepResponse) =
        response.copy(
            phase = phase,
            error = reason,
            warnings = response.warnings.map { if (it.state in fixStates) it.copy(state = "found") else it },
            files = response.files.filterNot { it.state in fixStates }
        )

    /** The note of the warning [id] when no reason was given. */
    private fun noReason(id: String): String = "No reason was given for $id."

    /** The model's reason for not fixing the warning [id], found by its number in [byNumber]. */
    private fun skipReason(byNumber: Map<Int, String>, bundle: FixBundle, id: String): String =
        byNumber.entries.firstOrNull { it.value == id }?.let { bundle.messages[it.key] } ?: noReason(id)

    /** Stops the running scans and fixes, lets their sweeps be kept, then releases [index]. */
    override fun close() {
        runBlocking {
            val states = lock.withLock { sessions.values.toList() }
            // As in rescan: a stopped scan or fix launches the save that is waited for next.
            states.forEach { it.job?.cancelAndJoin() }
            states.forEach { it.saveJob?.join() }
            scope.cancel()
        }
        index.close()
    }

    // A fix bundle with the file's text before the sweep's first fix and its labels keyed by number.
    private class PendingFix(
        val original: String,
        val fix: FixBundle,
        val labels: Map<Int, String>,
    )

    /** One folder's sweep: its response, its written fixes by path and its jobs; guarded by [lock]. */
    private class SweepState(var response: WarningSweepResponse) {
        val fixes = LinkedHashMap<String, PendingFix>()

        /** Files written so far; the next one written gets this count as its order. */
        var written = 0

        /** The number in the newest warning id `w<n>`. */
        var warningNumber = 0

        /** The running scan or fix. */
        var job: Job? = null

        /** The save of the sweep, which [rescan] waits for. */
        var saveJob: Job? = null
    }

    companion object {
        private const val MAX_FILE_SIZE = 200_000

        /** The count with thousands separators and the noun, in the plural unless the count is one. */
        private fun countLabel(count: Int, noun: String): String =
            "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")

        /** Formats a count with grouping separators and the noun, plural unless the count is one. */
        private fun formatCount(count: Int, noun: String): String {
            // formatCount(1200, "warning") gives "1,200 warnings", and formatCount(1, "warning")
            // gives "1 warning". The grouping separator follows the default locale.
            return "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")
        }

        /** Formats [count] with grouping separators followed by [noun], with an "s" added unless the count is 1. */
        // "1,234 warnings", "1 warning"
        private fun plural(count: Int, noun: String): String {
            // The grouping separator follows the default locale.
            val formatted = "%,d".format(count)
            return formatted + " " + noun + (if (count == 1) "" else "s")
        }

        private val activeStates =
            setOf(
                "waiting",
                "installing",
                "building"
            )

        /**
         * Fixing is allowed only from these phases.
         */
        private val finishedStates =
            setOf(
                "listed",
                "done",
                "stopped",
                "failed"
            )

        /** Warning states that may be selected for a fix. */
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
        private val problemOrder: Comparator<ProblemResponse> =
            compareBy<ProblemResponse>({ it.path }, { it.line }, { it.column })
    }
}
