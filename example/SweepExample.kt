package app.sweep.example

import app.sweep.AiFixWriter
import app.sweep.AiProvider
import app.sweep.AppConfig
import app.sweep.CodedException
import app.sweep.ProblemChecker
import app.sweep.SqliteWarningStore
import app.sweep.StatusException
import app.sweep.WarningSweeper
import com.altatix.client.response.WarningSweepResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.StandInChatModel

/**
 * Sweeps the folder named on the command line: lists its warnings, fixes them, shows one fix,
 * puts the fixes back, lists the kept sweeps and opens the kept one. The model is the stand-in
 * from stubs/; a real langchain4j ChatModel goes in its place.
 */
fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args.first()).toRealPath()
    val kept = SqliteWarningStore.openAt(Path.of(System.getProperty("java.io.tmpdir"), "warning-sweeps"))
    WarningSweeper(
        ProblemChecker(),
        AppConfig(folder),
        AiFixWriter(AiProvider(StandInChatModel())),
        index = kept,
    ).use { sweeper ->
        // Waits on observeWarnings until the sweep has ended in one of these phases.
        suspend fun await(id: String, phases: Set<String>): WarningSweepResponse =
            sweeper.observeWarnings().first { list -> list.any { it.id == id && it.phase in phases } }
                .first { it.id == id }

        call("sweep") {
            val started = sweeper.sweep(folder, emptyList(), "", true, emptyList())
            show(await(started.id, setOf("listed", "stopped", "failed")))
        }
        val listed = sweeper.scan(folder)
        call("sweepSelected") {
            sweeper.sweepSelected(folder, emptyList(), emptyList())
            show(await(listed.id, setOf("done", "stopped", "failed")))
        }
        call("applyFix") {
            val written = sweeper.scan(folder).files.firstOrNull { it.state == "written" }?.path ?: "(none)"
            val fix = sweeper.applyFix(folder, written, null)
            println("Fix of $written:\n--- before\n${fix.before}--- after\n${fix.after}---")
            fix.edits.forEach { println("  edit ${it.from}..${it.to} -> \"${it.insert}\" for ${it.labels}") }
        }
        call("sweepFile") { show(sweeper.sweepFile(folder, null)) }
        call("listSummaries") {
            sweeper.listSummaries(folder).forEach {
                println("  ${it.id} ${it.phase}: ${it.warnings} warnings, ${it.fixed} fixed, ${it.undone} undone")
            }
        }
        call("checkFile") { show(sweeper.checkFile(folder, listed.id)) }
    }
}

/** Runs one call of the sweeper, printing its name, and the status and message when it refuses. */
private suspend fun call(name: String, block: suspend () -> Unit) {
    println("== $name")
    try {
        block()
    } catch (e: StatusException) {
        println("  refused: ${e.statusCode} ${e.message}")
    } catch (e: CodedException) {
        println("  refused: ${e.errorCode()} ${e.message}")
    }
}

/** Prints a sweep: its phase, notes, warnings and files. */
private fun show(sweep: WarningSweepResponse) {
    println("Sweep ${sweep.id} of ${sweep.path}: ${sweep.phase}${sweep.error?.let { " ($it)" } ?: ""}")
    sweep.notes.forEach { println("  note: $it") }
    sweep.warnings.forEach {
        println("  ${it.id} ${it.path}:${it.line}:${it.column} ${it.message} [${it.state}]${it.note?.let { n -> " $n" } ?: ""}")
    }
    sweep.files.forEach { println("  file ${it.path}: ${it.state}, ${it.fixes} fixes${it.note?.let { n -> " ($n)" } ?: ""}") }
}
