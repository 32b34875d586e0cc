package app.sweep

import com.altatix.client.response.SweepWarningResponse
import com.altatix.codewriter.Author
import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.FixWarning
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WarningSweeper(
    private val config: ProblemChecker,
    private val store: AppConfig,
    private val client: FixService,
    private val fixer: FixApplier
) : SweepService {
    private suspend fun fixFile(state: SweepState, path: String, warnings: List<SweepWarningResponse>): Boolean {
        val fixing = warnings.map { it.id }.toSet()
        // The same id set is used for every outcome report below.
        applyUnderLock(state) { markFixing(fixing, path, it) }
        val file =
            try {
                store.x(path)
            } catch (_: ReadFailure) {
                runSweep(state, path, fixing, "The file could not be read.")
                return true
            }
        // The limit is exclusive: a file of exactly 200,000 characters is still sent.
        if (file.text.length > MAX_FILE_SIZE) {
            runSweep(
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
                    runSweep(state, path, fixing, "The model could not be reached for this file.")
                    // Only an unreachable model gives false. Every other outcome, including
                    // unreadable or oversized files, gives true.
                    return false
                }
            }
        // Map the model's warning numbers back to the warnings' ids.
        val byNumber = numbered.associate { (number, warning) -> number to warning.id }
        if (bundle.edits.isEmpty()) {
            // The model made no edits to this file.
            runSweep(state, path, fixing, null) { label -> findFixLabel(byNumber, bundle, label) }
            return true
        }

        // The write and the state update run without cancellation, so a fix that has been written
        // is always recorded in the state as well.
        withContext(NonCancellable) {
            try {
                store.a(path, bundle.fixed, file.version, Author.ASSISTANT, state.response.id)
            } catch (_: ReadFailure) {
                // The fix could not be written; report it for this file.
                runSweep(
                    state,
                    path,
                    fixing,
                    "The file changed while it was being fixed, so its fix was not written."
                )
                return@withContext
            }
            // Only the state update is done under the lock.
            getFixLock().withLock {
                // An earlier pending fix for this path keeps its text, so the stored text stays
                // the file as it was before the first fix of this sweep.
                val pending = PendingFix(state.fixes[path]?.file ?: file.text, bundle, byNumber)
                state.fixes[path] = pending
                state.written++
                val file = state.written
                // Pin what the model decided for each of this file's warnings.
                val now = bundle.warningIds
                    .mapNotNull { id -> byNumber[id] }
                    .toSet()
                val messages =
                    bundle.messages
                        .mapNotNull { (id, message) ->
                            byNumber[id]?.let { it to message }
                        }
                        .toMap()
                val warnings = state.response.warnings.map { warning ->
                    when {
                        // Warnings the model reports as handled become "written". The rest of this
                        // file's warnings become "skipped" with the model's message, if any.
                        // Warnings of other files are left as they are.
                        warning.id in now -> warning.copy(status = "written", note = null)
                        warning.id in fixing -> warning.copy(status = "skipped", note = messages[warning.id])
                        else -> warning
                    }
                }
                val files = state.response.files.map {
                    if (it.path == path) {
                        // The file gets the running count of written files, so the third file
                        // written in this sweep gets 3.
                        it.copy(it.component1(), "written", bundle.edits.size, file, null, 0)
                    } else {
                        it
                    }
                }
                state.response = state.response.copy(warnings = warnings, files = files, revision = takeNextRevision())
                publishWarningsFor()
            }
        }
        return true
    }

    private class PendingFix(
        val file: String,
        val bundle: FixBundle,
        val byNumber: Map<Int, String>
    )

    companion object CountFormatter {
        private const val MAX_FILE_SIZE = 200_000

        private fun formatCount(count: Int, noun: String): String = "${String.format("%,d", count)} $noun${if (count == 1) "" else "s"}"
    }
}
