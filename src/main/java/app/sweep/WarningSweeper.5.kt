package app.sweep

import com.altatix.client.response.SweepFileResponse
import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WarningSweeper(
    private val config: AppConfig,
    private val sweepClient: SweepClient,
    private val store: FixStore,
    private val scope: CoroutineScope,
) : SweepService {
  private val stateMutex = Mutex()
  private val states = LinkedHashMap<Path, SweepState>()

  /** Fix only the selected warnings, or every fixable warning when no ids are selected. */
  override suspend fun sweepSelected(
      directory: Path,
      syntax: List<String>,
      warningIds: List<String>,
  ): WarningSweepResponse {
    val resolvedDirectory = resolveRealPath(directory)
    loadKept(resolvedDirectory)
    store.reset()
    val errors = errorsByUnitId(resolvedDirectory)
    val job =
        stateMutex.withLock {
          // A missing or idle session means this directory has not been scanned, so the request is
          // rejected with 404.
          val session =
              states[resolvedDirectory].takeIf { show ->
                show != null && show.response.phase != "idle"
              } ?: throw StatusException(404, "No warnings are listed here yet. Scan first.")
          // A second sweep is refused with 409 while the session's job is still active.
          if (session.scanJob?.isActive == true) {
            throw StatusException(409, "This sweep is still running. Stop it first.")
          }
          if (session.response.phase !in definitePhases) {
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
                  warningSweep = null,
                  error = null,
                  revision = nextRevision(),
              )
          // Created lazy so scanJob is stored on the session before the body can run; it is
          // started only after withLock returns, so applyChanges never begins while this block
          // still holds stateMutex.
          session.scanJob =
              scope.launch(start = CoroutineStart.LAZY) {
                applyChanges(resolvedDirectory, session, syntax, selectedIds, errors)
              }
          publishWarnings()
          session.scanJob
        }
    job?.start()
    return scan(resolvedDirectory)
  }

  /** A named fix together with its labels by index. */
  private class PendingFix(
      val name: String,
      val fix: FixBundle,
      val labels: Map<Int, String>,
  )

  companion object {
    /**
     * Fixing is allowed only from these phases.
     */
    private val definitePhases =
        setOf(
            Scanner.Phase.READY,
            Scanner.Phase.WARNINGS_REMAIN,
            Scanner.Phase.NO_WARNINGS,
        )

    /** Warning states that may be selected for a fix. */
    private val fixableStates = setOf("needs_fix", "cannot_fix")

    /** "3 problems" or "1 problem", with thousands separators applied to the number. */
    private fun formatCount(count: Int, noun: String): String =
        "${String.format("%,d", count)} ${noun}${if (count == 1) "" else "s"}"
  }
}
