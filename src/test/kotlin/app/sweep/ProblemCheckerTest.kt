/*
 * Runs ProblemChecker on small projects written into a temporary folder. checkStatus finds build
 * units from their build files, build runs the named units, and compilerStatus, buildUnits and
 * problems read back what the builds left. A unit id joins the tool and the folder relative to the
 * root, so a crate at the root has the id "cargo:" and an empty dir.
 */
package app.sweep

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProblemCheckerTest {
    private val checker = ProblemChecker()

    /** Writes [text] to [name] under [root], making its folders. */
    private fun write(root: Path, name: String, text: String): Path =
        root.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

    @Test
    fun `a cargo crate passes with its unused variable, which goes stale when the file changes`(@TempDir root: Path) = runBlocking {
        write(root, "Cargo.toml", "[package]\nname = \"demo\"\nversion = \"0.1.0\"\nedition = \"2021\"\n")
        val main = write(root, "src/main.rs", "fn main() {\n    let x = 1;\n}\n")
        val unit = checker.checkStatus(root, emptyList()).units.single()
        // Before any build the unit's state is not_built, and its dir is empty because the crate
        // sits at the root.
        assertEquals(listOf("cargo:", "cargo", "", "not_built"), listOf(unit.id, unit.tool, unit.dir, unit.state))

        checker.build(root, emptyList(), listOf(unit.id), force = true)

        assertEquals("passed", checker.compilerStatus(root, unit.id)?.state)
        assertEquals(listOf("passed"), checker.buildUnits().value[root]?.map { it.state })
        val warning = checker.problems(root).problems.single()
        assertEquals(
            listOf("cargo:", "src/main.rs", 2, 9, "warning", false),
            listOf(warning.unit, warning.path, warning.line, warning.column, warning.severity, warning.stale),
        )
        // A modification time a minute in the future places the file after the build, and problems
        // then marks its warning stale.
        Files.setLastModifiedTime(main, FileTime.fromMillis(System.currentTimeMillis() + 60_000))
        assertTrue(checker.problems(root).problems.single().stale)
    }

    @Test
    fun `a second build of a root replaces the units of the first`(@TempDir root: Path) = runBlocking {
        write(root, "Cargo.toml", "[package]\nname = \"demo\"\nversion = \"0.1.0\"\nedition = \"2021\"\n")
        // `let x: u8 = "a"` is a type error, so the first build fails; after the file is fixed,
        // the second build's units replace the failed entry instead of adding to it.
        val main = write(root, "src/main.rs", "fn main() {\n    let x: u8 = \"a\";\n}\n")
        checker.build(root, emptyList(), listOf("cargo:"), force = true)
        assertEquals(listOf("failed"), checker.buildUnits().value[root]?.map { it.state })

        main.writeText("fn main() {}\n")
        checker.build(root, emptyList(), listOf("cargo:"), force = true)

        assertEquals(listOf("passed"), checker.buildUnits().value[root]?.map { it.state })
    }

    @Test
    fun `a python file's SyntaxWarning is read at its file and line`(@TempDir root: Path) = runBlocking {
        write(root, "pyproject.toml", "[project]\nname = \"demo\"\n")
        // `x is 1` tests identity against a literal, which Python reports as a SyntaxWarning; the
        // unit still passes because a warning is not an error.
        write(root, "pkg/a.py", "x = 1\nif x is 1:\n    pass\n")
        val unit = checker.checkStatus(root, emptyList()).units.single()
        assertEquals("python:", unit.id)

        checker.build(root, emptyList(), listOf(unit.id), force = true)

        assertEquals("passed", checker.compilerStatus(root, unit.id)?.state)
        val warning = checker.problems(root).problems.single()
        assertEquals(listOf("pkg/a.py", 2, "warning"), listOf(warning.path, warning.line, warning.severity))
        assertTrue("\"is\" with a literal" in warning.message, warning.message)
    }

    @Test
    fun `nested units are found by folder, while output and hidden folders are skipped`(@TempDir root: Path) = runBlocking {
        // An empty Cargo.toml still marks a unit, while node_modules and a dot-folder are skipped,
        // so the nested crate is the only unit and is named after its own folder.
        write(root, "crates/a/Cargo.toml", "")
        write(root, "node_modules/x/tsconfig.json", "{}")
        write(root, ".hidden/go.mod", "")
        val unit = checker.checkStatus(root, emptyList()).units.single()
        assertEquals(listOf("cargo:crates/a", "a", "crates/a"), listOf(unit.id, unit.name, unit.dir))
    }

    @Test
    fun `a folder with no build file has no unit, and building an unknown unit fails`(@TempDir root: Path) = runBlocking {
        write(root, "src/notes.txt", "hello")
        assertEquals(emptyList(), checker.checkStatus(root, emptyList()).units)
        // With no unit found, building "cargo:" throws FailureCause; the closing Unit makes
        // runBlocking return Unit, as a JUnit test method must.
        assertFailsWith<FailureCause> { checker.build(root, emptyList(), listOf("cargo:"), force = false) }
        Unit
    }
}
