/*
 * Checks SqliteWarningStore, which keeps sweeps and their per-file fixes in SQLite under a folder,
 * keyed by root path and sweep id. The first case saves through one opened store and reads through
 * a second, so its checks see only what reached the file. The other cases cover replacing a
 * re-saved id and trimming each root to its newest 30 sweeps.
 */
package app.sweep

import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.store.KeptEdit
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class SqliteWarningStoreTest {
    @TempDir
    lateinit var dir: Path

    // A clock that stands still, so the store must order same-millisecond saves itself.
    private fun open() = SqliteWarningStore.openAt(dir.resolve("sweeps"), clock = { 1000L })

    /**
     * Every fix has one edit and one skipped warning, so two calls with the same path give equal
     * values and can be compared with what the store returns.
     */
    private fun fix(path: String) =
        KeptFix(path, "let x = 1;", "let _x = 1;", listOf(KeptEdit(0, 4, 5, "_x", listOf(1))), skipped = mapOf(2 to "Needs another file."))

    /**
     * A sweep whose single warning is in state written, with one fix per named path; calling it
     * again with the same arguments rebuilds an equal value.
     */
    private fun sweep(id: String, vararg paths: String) = KeptSweep(
        WarningSweepResponse(
            path = "/p",
            id = id,
            warnings = listOf(SweepWarningResponse("w1", "u", "a.rs", 1, 5, null, null, "unused variable: `x`", null, "cargo", "unused", state = "written")),
            newErrors = 2,
        ),
        paths.associateWith { fix(it) },
    )

    @Test
    fun `keeps the latest sweep with its fixes, newest first, across a reopen`() {
        open().use { store ->
            store.saveSweep("/p", sweep("s1", "a.rs"))
            store.saveSweep("/p", sweep("s2", "a.rs", "b.rs"))
            store.saveSweep("/p", sweep("s3", "c.rs"))
        }
        open().use { store ->
            assertEquals(sweep("s3", "c.rs"), store.findLatestSweep("/p"))
            // findSweep returns the response alone, so sweep("s2") with no paths supplies an equal
            // response to compare.
            assertEquals(sweep("s2").sweep, store.findSweep("/p", "s2"))
            assertEquals(fix("b.rs"), store.findFix("/p", "s2", "b.rs"))
            val list = store.list("/p")
            assertEquals(listOf("s3", "s2", "s1"), list.map { it.id })
            // With the clock fixed at 1000, each save is stamped one millisecond after the one
            // before: 1000, 1001, 1002.
            assertEquals(listOf(1002L, 1001L, 1000L), list.map { it.savedAt })
            // Each sweep has one warning in state written, so each summary counts 1.
            assertEquals(listOf(1, 1, 1), list.map { it.written })
            assertNull(store.findLatestSweep("/other"))
        }
    }

    @Test
    fun `re-saving an id replaces its fixes and leaves other roots alone`() {
        open().use { store ->
            store.saveSweep("/p", sweep("s1", "a.rs", "b.rs"))
            store.saveSweep("/q", sweep("s1", "a.rs"))
            // Re-saving s1 for /p drops its fixes for a.rs and b.rs, while the s1 kept under /q is
            // untouched.
            store.saveSweep("/p", sweep("s1", "c.rs"))

            assertEquals(listOf("s1"), store.list("/p").map { it.id })
            assertNull(store.findFix("/p", "s1", "a.rs"))
            assertNotNull(store.findFix("/p", "s1", "c.rs"))
            assertEquals(sweep("s1", "a.rs"), store.findLatestSweep("/q"))
        }
    }

    @Test
    fun `keeps only the newest 30 sweeps of a root`() {
        open().use { store ->
            store.saveSweep("/q", sweep("s0", "a.rs"))
            // Thirty-two saves, s0 to s31, exceed the limit of 30 by two, so /p loses s0 and s1
            // along with their fixes, while /q's own s0 keeps its fix.
            for (i in 0 until 32) store.saveSweep("/p", sweep("s$i", "a.rs"))

            assertEquals((31 downTo 2).map { "s$it" }, store.list("/p").map { it.id })
            assertNull(store.findSweep("/p", "s1"))
            assertNull(store.findFix("/p", "s0", "a.rs"))
            assertNotNull(store.findFix("/q", "s0", "a.rs"))
        }
    }
}
