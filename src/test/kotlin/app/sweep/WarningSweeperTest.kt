/*
 * Runs WarningSweeper end to end over a two-file Rust crate, with a real ProblemChecker, AppConfig
 * on the temporary root, AiFixWriter over a chat model, and a SqliteWarningStore in a second
 * temporary folder. A scan started by sweep publishes phases through observeWarnings;
 * sweepSelected writes fixes and rebuilds; sweepFile puts files back; applyFix and checkFile read
 * a fix or a sweep, either live or kept. Background jobs end in their own time, so helpers wait on
 * the flow for an end phase before reading results. Refusals arrive as StatusException codes or a
 * CodedException.
 */
package app.sweep

import com.altatix.client.response.WarningSweepResponse
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import stubs.StandInChatModel

/** Each job of SweepService through WarningSweeper, joined as the example joins it. */
@Timeout(60)
class WarningSweeperTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var keep: Path

    private val main = "mod util;\n\nfn main() {\n    let x = 1;\n    util::run();\n}\n"
    private val util = "pub fn run() {\n    let y = 2;\n}\n"

    /** Writes a crate with an unused variable in each of its two files. */
    private fun crate() {
        root.resolve("src").createDirectories()
        root.resolve("Cargo.toml").writeText("[package]\nname = \"demo\"\nversion = \"0.1.0\"\nedition = \"2021\"\n")
        root.resolve("src/main.rs").writeText(main)
        root.resolve("src/util.rs").writeText(util)
    }

    /**
     * Each call makes a new WarningSweeper over the same root and store folder, so a second
     * sweeper in a case sees only what the store kept, as after a restart.
     */
    private fun sweeper(model: ChatModel? = StandInChatModel(), checker: ProblemChecker = ProblemChecker()) =
        WarningSweeper(checker, AppConfig(root), AiFixWriter(AiProvider(model)), index = SqliteWarningStore.openAt(keep))

    /** The folder's sweep once it has reached one of [phases]. */
    private suspend fun WarningSweeper.await(vararg phases: String): WarningSweepResponse =
        observeWarnings().first { list -> list.any { it.phase in phases } }.single()

    /**
     * The sweep once it is listed. The job that published it may still be ending: rescan waits for
     * it and for the sweep to be kept.
     */
    private suspend fun WarningSweeper.scanned(): WarningSweepResponse {
        // The fourth argument true asks for a build; with false, as later cases show, the sweep is
        // made at once from the builds the checker already holds.
        sweep(root, emptyList(), "", true, emptyList())
        await("listed", "stopped", "failed")
        return rescan(root)
    }

    private suspend fun WarningSweeper.fixed(): WarningSweepResponse {
        scanned()
        // Empty lists select every listed warning, which is why both warnings end up handled.
        sweepSelected(root, emptyList(), emptyList())
        await("done", "stopped", "failed")
        return rescan(root)
    }

    /**
     * Runs block, expects a StatusException, and compares its statusCode with code.
     */
    private suspend fun status(code: Int, block: suspend () -> Unit) =
        assertEquals(code, assertFailsWith<StatusException> { block() }.statusCode)

    @Test
    fun `a sweep lists the crate's warnings, and without scanning the last build's`() = runBlocking {
        crate()
        val checker = ProblemChecker()
        sweeper(checker = checker).use { sweeper ->
            val listed = sweeper.scanned()
            assertEquals(listOf("src/main.rs" to 4, "src/util.rs" to 2), listed.warnings.map { it.path to it.line })
            assertEquals(listOf("found", "found"), listed.warnings.map { it.state })
            // The same checker still holds the scan's build, so a sweep without scanning lists the
            // two warnings at once.
            val last = sweeper.sweep(root, emptyList(), "", false, emptyList())
            assertEquals("listed" to 2, last.phase to last.warnings.size)
        }
        // A new ProblemChecker holds no build, so the same call lists nothing and notes that the
        // crate has not been built.
        sweeper().use { sweeper ->
            val unbuilt = sweeper.sweep(root, emptyList(), "", false, emptyList())
            assertTrue(unbuilt.warnings.isEmpty())
            assertTrue(unbuilt.notes.single().contains("has not been built"))
        }
    }

    @Test
    fun `scan returns the live sweep, and after a restart the kept one, marked stale`() = runBlocking {
        crate()
        val live = sweeper().use { sweeper ->
            sweeper.scanned()
            sweeper.scan(root).also { assertEquals("listed" to false, it.phase to it.stale) }
        }
        // The new sweeper has no live sweep, so scan returns the kept copy with the same id and
        // warnings, flagged stale.
        val kept = sweeper().use { it.scan(root) }
        assertEquals(live.id to live.warnings, kept.id to kept.warnings)
        assertTrue(kept.stale)
    }

    @Test
    fun `observeWarnings publishes each change`() = runBlocking {
        crate()
        sweeper().use { sweeper ->
            val seen = mutableListOf<List<WarningSweepResponse>>()
            // The collector starts before the scan so it sees the scanning phase; each publish
            // carries a higher revision than the one before it.
            val watch = launch { sweeper.observeWarnings().collect { seen.add(it) } }
            sweeper.scanned()
            watch.cancel()
            val sweeps = seen.mapNotNull { it.singleOrNull() }
            assertEquals(listOf("scanning", "listed"), sweeps.map { it.phase })
            assertTrue(sweeps.zipWithNext().all { (a, b) -> a.revision < b.revision })
        }
    }

    @Test
    fun `sweepSelected writes the fixes, rebuilds and ends done with the warnings fixed`() = runBlocking {
        crate()
        sweeper().use { sweeper ->
            val done = sweeper.fixed()
            assertEquals("done", done.phase)
            assertEquals(listOf("fixed", "fixed"), done.warnings.map { it.state })
            assertEquals(listOf("written", "written"), done.files.map { it.state })
            // Only `x` in main.rs became `_x`; the rest of the file is unchanged.
            assertEquals(main.replace("let x", "let _x"), root.resolve("src/main.rs").readText())
        }
    }

    @Test
    fun `a model that skips every warning ends the fix done, each warning noted with its reason`() = runBlocking {
        crate()
        // Each file goes to the model in its own request, where its one warning is number 1, so
        // both warnings get this reason.
        val skips = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse = ChatResponse.builder()
                .aiMessage(AiMessage.from("""{"fixes":[],"skipped":[{"warning":1,"why":"Not now."}]}""")).build()
        }
        sweeper(model = skips).use { sweeper ->
            val done = sweeper.fixed()
            assertEquals("done", done.phase)
            assertEquals(listOf("skipped" to "Not now.", "skipped" to "Not now."), done.warnings.map { it.state to it.note })
            assertEquals(main, root.resolve("src/main.rs").readText())
        }
    }

    @Test
    fun `rescan stops a running scan`() = runBlocking {
        crate()
        sweeper().use { sweeper ->
            sweeper.sweep(root, emptyList(), "", true, emptyList())
            // Called right after the start, rescan ends the running scan in the stopped phase
            // instead of letting it reach listed.
            assertEquals("stopped", sweeper.rescan(root).phase)
        }
    }

    @Test
    fun `sweepFile puts files back, but keeps a file changed since its fix`() = runBlocking {
        crate()
        sweeper().use { sweeper ->
            sweeper.fixed()
            // A line is added to util.rs after its fix, so sweepFile with null puts main.rs back
            // but leaves util.rs written and its warning fixed.
            root.resolve("src/util.rs").writeText("// changed\n" + util.replace("let y", "let _y"))
            val back = sweeper.sweepFile(root, null)
            assertEquals(main, root.resolve("src/main.rs").readText())
            assertEquals(listOf("undone", "written"), back.files.map { it.state })
            assertEquals("It changed since its fix, so it was not put back.", back.files[1].note)
            assertEquals(listOf("undone", "fixed"), back.warnings.map { it.state })
            // Asking to put back main.rs, which is already undone, gives 404.
            status(404) { sweeper.sweepFile(root, "src/main.rs") }
        }
    }

    @Test
    fun `applyFix shows a file's fix, live and from the kept store`() = runBlocking {
        crate()
        // The fixed sweep's id is held onto, and applyFix with null reads main.rs's fix from the
        // live sweep.
        val (id, live) = sweeper().use { sweeper ->
            sweeper.fixed().id to sweeper.applyFix(root, "src/main.rs", null)
        }
        assertEquals(main to main.replace("let x", "let _x"), live.before to live.after)
        assertEquals(listOf("w1"), live.edits.single().labels)
        sweeper().use { sweeper ->
            // A new sweep replaces the live one, so the fixed sweep is read from the store.
            sweeper.sweep(root, emptyList(), "", false, emptyList())
            assertEquals(live, sweeper.applyFix(root, "src/main.rs", id))
            // With null, applyFix reads the new live sweep, which has no fix for main.rs, so the
            // answer is 404.
            status(404) { sweeper.applyFix(root, "src/main.rs", null) }
        }
    }

    @Test
    fun `listSummaries lists the kept sweeps newest first, the live one first`() = runBlocking {
        crate()
        sweeper().use { sweeper ->
            val first = sweeper.sweep(root, emptyList(), "", false, emptyList())
            val second = sweeper.sweep(root, emptyList(), "", false, emptyList())
            // The newer sweep is listed before the older one.
            assertEquals(listOf(second.id, first.id), sweeper.listSummaries(root).map { it.id })
        }
    }

    @Test
    fun `checkFile opens a kept sweep, and an unknown one is 404`() = runBlocking {
        crate()
        sweeper().use { sweeper ->
            val first = sweeper.sweep(root, emptyList(), "", false, emptyList())
            sweeper.sweep(root, emptyList(), "", false, emptyList())
            // An older id opens that kept sweep even though a newer one replaced it as the live
            // sweep.
            assertEquals(first.id, sweeper.checkFile(root, first.id).id)
            status(404) { sweeper.checkFile(root, "nope") }
        }
    }

    @Test
    fun `the jobs refuse what they cannot do`(@TempDir empty: Path) = runBlocking {
        crate()
        sweeper(model = null).use { sweeper ->
            status(404) { sweeper.sweep(root.resolve("gone"), emptyList(), "", true, emptyList()) }
            status(404) { sweeper.sweep(root, emptyList(), "gone", true, emptyList()) }
            status(404) { sweeper.sweep(empty, emptyList(), "", true, emptyList()) }
            // With no model, sweepSelected refuses with the code AI_OFF.
            val off = assertFailsWith<CodedException> { sweeper.sweepSelected(root, emptyList(), emptyList()) }
            assertEquals("AI_OFF", off.errorCode())
        }
        sweeper().use { sweeper ->
            status(404) { sweeper.sweepSelected(root, emptyList(), emptyList()) }
            sweeper.sweep(root, emptyList(), "", true, emptyList())
            // A second scan started while one is running gives 409.
            status(409) { sweeper.sweep(root, emptyList(), "", true, emptyList()) }
            sweeper.await("listed")
            sweeper.rescan(root)
            // Selecting w9, an id that is not in the listed sweep, gives 400.
            status(400) { sweeper.sweepSelected(root, emptyList(), listOf("w9")) }
        }
        sweeper(model = null).use { sweeper ->
            assertFailsWith<CodedException> { sweeper.sweepSelected(root, emptyList(), emptyList()) }
            assertEquals(main, root.resolve("src/main.rs").readText())
        }
    }
}
