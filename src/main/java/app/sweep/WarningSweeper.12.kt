package app.sweep

import com.altatix.client.response.SweepEditResponse
import com.altatix.client.response.SweepFixResponse
import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.store.KeptFix
import java.nio.file.Path
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WarningSweeper private constructor(
  private val config: BuildStatusSource,
  private val sweepClient: AppConfig,
  private val store: FixService,
  private val clock: () -> Long,
) : SweepService {

  private val lock = Mutex()

  private val sessions = LinkedHashMap<Path, Session>()

  private class PendingFix(
    val name: String,
    val result: FixBundle,
    val labels: Map<Int, String>,
  )

  override suspend fun applyFix(file: Path, warningId: String, sweepId: String?): SweepFixResponse {
    val key = resolveRealPath(file)
    loadKept(key)
    lock.lock()
    try {
      // A live session counts only when no sweepId is given or its response id matches. Otherwise
      // the kept copy on disk is used.
      val state = sessions[key]?.takeIf { sweepId == null || it.response?.id == sweepId }
      // With no sweepId and no live session, this is a 404 without any disk lookup. Disk is
      // searched only for an explicit sweepId.
      if (state == null && sweepId == null) {
        throw StatusException(404, "That file has no fix to show.")
      }
      if (state != null) {
        // A matching live session that lacks this warning throws here. It never falls back to
        // disk.
        val pending = state.fixes[warningId]
          ?: throw StatusException(404, "That file has no fix to show.")
        // Warning indices with no entry in labels are dropped from an edit's labels.
        return SweepFixResponse(
          warningId = warningId,
          before = pending.result.original,
          after = pending.result.fixed,
          edits = pending.result.edits.map { edit ->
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
    val kept = runInterruptible(Dispatchers.IO) { storeFix(key, sweepId, warningId) }
      ?: throw StatusException(404, "That file has no fix to show.")
    return SweepFixResponse(
      warningId = warningId,
      before = kept.before,
      after = kept.after,
      edits = kept.edits.map { edit ->
        SweepEditResponse(from = edit.from, to = edit.to, insert = edit.insert, labels = edit.warnings.mapNotNull { kept.asked[it] })
      },
    )
  }

  override suspend fun listSummaries(file: Path): List<SweepSummaryResponse> {
    val realFile = resolveRealPath(file)
    loadKept(realFile)
    val onDisk = runInterruptible(Dispatchers.IO) { listSweepFiles(realFile) }
    val live = lock.withLock {
      // Sweeps that are still running are left out of the list.
      val state = sessions[realFile]?.takeIf { it.response?.phase in finishedStates }
      state?.response?.let { response ->
        val wrote = onDisk.find { it.id == response.id }?.savedAt ?: clock()
        SweepSummarizer.summarize(response, wrote, state.fixes.keys)
      }
    }
    // The live summary comes first, and its on-disk twin with the same id is dropped.
    return if (live == null) onDisk else listOf(live) + onDisk.filterNot { it.id == live.id }
  }

  override suspend fun checkFile(file: Path, sweepId: String): WarningSweepResponse {
    val key = resolveRealPath(file)
    loadKept(key)
    val state = lock.withLock {
      sessions[key]?.response?.takeIf { it.id == sweepId && it.phase in finishedStates }
    }
    if (state != null) return state
    return runInterruptible(Dispatchers.IO) { loadSweepResponse(key, sweepId) }
      ?: throw StatusException(404, "That sweep is no longer kept.")
  }

  internal fun storeFix(file: Path, sweepId: String?, warningId: String): KeptFix? =
    store.storeFix(Cabinet(config.targetRootPath, sweepClient.cabinetName), file, sweepId, warningId)

  private fun listSweepFiles(file: Path): List<SweepSummaryResponse> =
    store.listSummaries(Cabinet(config.targetRootPath, sweepClient.cabinetName), file)

  private fun loadSweepResponse(file: Path, sweepId: String): WarningSweepResponse? =
    store.storedResponse(Cabinet(config.targetRootPath, sweepClient.cabinetName), file, sweepId)

  companion object {
    private val finishedStates = setOf(SweepPhase.Complete, SweepPhase.Cancelled, SweepPhase.Error)

    private fun formatCount(n: Int, noun: String): String {
      // In a comma-grouping locale, (1234, "warning") gives "1,234 warnings" and (1, "warning")
      // gives "1 warning".
      val grouped = "%,d".format(n)
      val s = if (n == 1) "" else "s"
      return "$grouped $noun$s"
    }
  }
}
