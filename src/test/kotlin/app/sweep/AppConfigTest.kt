/*
 * Checks AppConfig's guarded writes under a temporary root. A write carries the version returned
 * by read and is refused with ReadFailure once the file has changed since. A commit applies each
 * FileChange only where the file still holds its old text and reports the batch as not complete
 * when any change is left out.
 */
package app.sweep

import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class AppConfigTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `a write with the version just read writes`() {
        Files.writeString(root.resolve("A.kt"), "old")
        val config = AppConfig(root)
        val file = config.read("A.kt")
        config.write("A.kt", "new", file.version, Author.ASSISTANT, "s1")
        assertEquals("new", Files.readString(root.resolve("A.kt")))
    }

    @Test
    fun `a write after the file changed fails and leaves it`() {
        Files.writeString(root.resolve("A.kt"), "old")
        val config = AppConfig(root)
        val file = config.read("A.kt")
        Files.writeString(root.resolve("A.kt"), "changed")
        // The version taken before the outside write no longer matches the file, so the write
        // throws and the outside text stays in place.
        assertFailsWith<ReadFailure> { config.write("A.kt", "new", file.version, Author.ASSISTANT, "s1") }
        assertEquals("changed", Files.readString(root.resolve("A.kt")))
    }

    @Test
    fun `a commit writes only where the old text stands`() {
        Files.createDirectories(root.resolve("src"))
        Files.writeString(root.resolve("src/A.kt"), "a")
        Files.writeString(root.resolve("src/B.kt"), "b changed")
        // A.kt still holds its old text "a" and is written, but B.kt holds "b changed" instead of
        // the expected "b", so it is left alone and the result is not complete.
        val result = AppConfig(root).commit(
            listOf(FileChange("src/A.kt", "a", "a2"), FileChange("src/B.kt", "b", "b2")),
            Author.USER,
        )
        assertFalse(result.complete)
        assertEquals("a2", Files.readString(root.resolve("src/A.kt")))
        assertEquals("b changed", Files.readString(root.resolve("src/B.kt")))
    }
}
