package app.sweep

import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class WarningSweeper. This part undoes the fixes
// written for one file or for all files, keeps the sweep record and returns the refreshed sweep.
// Members this part uses, declared in other parts of the class:
//   suspend fun scan(path: Path): WarningSweepResponse
//   private suspend fun loadKept(path: Path)
//   private suspend fun keepSweep(path: Path, session: ScanContext)
//   private suspend fun resolveRealPath(path: Path): Path
//   private fun publishWarnings()
//   private fun nextRevision(): Long
//   private val undoableStates: Set<String> (in the companion object)
class WarningSweeper(
  private val reviewer: SweepReviewService,
  private val checks: SweepCheckService,
  private val fixes: SweepFixService,
) : SweepService {
  private val lock = Mutex()
  private val sessions = LinkedHashMap<Path, ScanContext>()

  companion object {
    // Formats a count with grouping separators and a plural "s" unless it is exactly one.
    private fun countLabel(count: Int, noun: String): String =
      "%,d".format(count) + " " + noun + (if (count == 1) "" else "s")
  }

  // A fix written to a file: the written content, the file as it was before, and the labels of the fixes.
  internal class FileFix(
    val content: String,
    val snapshot: FileSnapshot,
    val labels: Map<Int, String>,
  )

  override suspend fun undo(path: Path, file: String?): WarningSweepResponse {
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
      if (scanned.scanJob?.isActive == true) throw StatusException(409, "This sweep is still running. Stop it first.")
      // A written file with no kept fix record is skipped without error.
      val changes = scanned.response.files
        .filter { it.state == "written" && (file == null || it.path == file) }
        .mapNotNull { item ->
          scanned.fixes[item.path]?.let { fixed -> FileChange(item.path, fixed.snapshot.text, fixed.content) }
        }
      if (changes.isEmpty()) {
        throw StatusException(404, if (file == null) "No fix is left to put back." else "That file has no fix to put back.")
      }
      scanned to changes
    }

    // Each file is put back on its own so that one changed file does not stop the others.
    val restored = changes
      .filter { change -> checks.commit(listOf(change), Author.USER).complete }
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
        if (warning.path in restored && warning.state in undoableStates) warning.copy(state = "undone") else warning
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
}
