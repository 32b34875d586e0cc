package app.sweep

import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.ProblemResponse
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isDirectory
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The app's own build service: finds the build units under a root, runs each unit's compile
 * check in its folder and reads the problems its tool prints. Everything is kept in memory.
 */
class ProblemChecker {
    /** A root's units, each with its last known state. [root] is the root's `toString()`. */
    data class Status(val root: String, val units: List<BuildUnitResponse>)

    /** The problems of a root's last build. */
    data class Problems(val problems: List<ProblemResponse>)

    /** One build of a root: when it started and the problems its units reported so far. */
    private class Build(val started: Long, val problems: MutableList<ProblemResponse> = mutableListOf())

    /** Guards [units] and [builds], and the updates of the two flows. */
    private val lock = Mutex()

    /** The units found under each root, with their last known state. */
    private val units = LinkedHashMap<Path, List<BuildUnitResponse>>()

    /** Each root's last build. */
    private val builds = HashMap<Path, Build>()

    /** By root, the units that reported back in the current build. */
    private val reported = MutableStateFlow<Map<Path, List<BuildUnitResponse>>>(emptyMap())

    /** A [Status] per root, in the order the roots were first checked. */
    private val statuses = MutableStateFlow<List<Status>>(emptyList())

    /**
     * The build units under [root], each with its last known state (`not_built` until built).
     * [args] do not change which units are found.
     */
    suspend fun checkStatus(root: Path, args: List<String>): Status {
        if (!root.isDirectory()) {
            throw FailureCause("$root is not a folder, so there is nothing to build there. Open a folder that exists.")
        }
        val found = runInterruptible(Dispatchers.IO) { findUnits(root) }
        return lock.withLock {
            val known = units[root].orEmpty().associateBy { it.id }
            val merged = found.map { known[it.id] ?: it }
            units[root] = merged
            publish()
            Status(root.toString(), merged)
        }
    }

    /**
     * Runs the compile check of each unit in [unitIds] under [root], in parallel, with [args]
     * appended to each tool's command, and returns when every one has reported back. [force]
     * makes Gradle compile again what did not change. Cancelling the caller stops the tools.
     */
    suspend fun build(root: Path, args: List<String>, unitIds: List<String>, force: Boolean) {
        val known = checkStatus(root, args).units
        val unknown = unitIds.filter { id -> known.none { it.id == id } }
        if (unknown.isNotEmpty()) {
            throw FailureCause("No build unit here has the id ${unknown.joinToString()}. Check the folder again and pick one of its units.")
        }
        val build = Build(System.currentTimeMillis())
        lock.withLock {
            builds[root] = build
            // Cleared first, so a caller waiting on buildUnits() waits for this build.
            reported.value = reported.value - setOf(root)
        }
        coroutineScope {
            for (unit in known.filter { it.id in unitIds }) {
                launch(Dispatchers.IO) { buildUnit(root, unit, args, force, build) }
            }
        }
    }

    /** By root, the units that have reported back in the current build. */
    fun buildUnits(): StateFlow<Map<Path, List<BuildUnitResponse>>> = reported.asStateFlow()

    /**
     * The problems of the last build of [root]. A problem whose file changed (or went away) after
     * that build started is stale.
     */
    suspend fun problems(root: Path): Problems {
        val (started, problems) = lock.withLock { builds[root]?.let { it.started to it.problems.toList() } }
            ?: return Problems(emptyList())
        return runInterruptible(Dispatchers.IO) {
            Problems(problems.map { problem ->
                val file = root.resolve(problem.path)
                if (!file.exists() || file.getLastModifiedTime().toMillis() > started) problem.copy(stale = true) else problem
            })
        }
    }

    /** The unit [unitId] of [root] with its state and error count, or null when it is not known. */
    suspend fun compilerStatus(root: Path, unitId: String): BuildUnitResponse? =
        lock.withLock { units[root]?.firstOrNull { it.id == unitId } }

    /** A [Status] per root, updated after each check of a root and each unit a build finishes. */
    fun compilerStatuses(): StateFlow<List<Status>> = statuses.asStateFlow()

    /** Builds [unit] and records its state and problems in [build]. */
    private suspend fun buildUnit(root: Path, unit: BuildUnitResponse, args: List<String>, force: Boolean, build: Build) {
        // Absolute, so the paths tools print and the Gradle wrapper's path resolve the same way.
        val base = root.toAbsolutePath()
        val dir = base.resolve(unit.dir)
        // Output goes to files, so nothing has to read the pipes while the tool runs.
        val out = Files.createTempFile("sweep-out", ".txt")
        val err = Files.createTempFile("sweep-err", ".txt")
        try {
            val process = try {
                ProcessBuilder(command(base, unit, dir, force) + args).directory(dir.toFile())
                    .redirectOutput(out.toFile()).redirectError(err.toFile()).start()
            } catch (e: IOException) {
                // The tool is not installed or cannot run.
                return finish(root, build, unit.copy(state = "failed", errors = 0), emptyList())
            }
            val code = try {
                process.onExit().await().exitValue()
            } catch (e: CancellationException) {
                // The children first: once the tool is gone they are no longer its descendants.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
                withContext(NonCancellable) { finish(root, build, unit.copy(state = "stopped", errors = 0), emptyList()) }
                throw e
            }
            val problems = parse(unit, base, dir, out.readText() + "\n" + err.readText())
            val errors = problems.count { it.severity == "error" }
            // go vet exits with 1 when it only reports findings; that is still a build that passed.
            val passed = code == 0 || (unit.tool == "go" && errors == 0 && problems.isNotEmpty())
            finish(root, build, unit.copy(state = if (passed) "passed" else "failed", errors = errors), problems)
        } finally {
            out.deleteIfExists()
            err.deleteIfExists()
        }
    }

    /** Records a unit that reported back: its state, its problems, and its place in [reported]. */
    private suspend fun finish(root: Path, build: Build, unit: BuildUnitResponse, problems: List<ProblemResponse>) {
        lock.withLock {
            build.problems += problems
            units[root] = units[root].orEmpty().map { if (it.id == unit.id) unit else it }
            // A unit of an older build of this root must not count for the current one.
            if (builds[root] === build) reported.value = reported.value + (root to (reported.value[root].orEmpty() + unit))
            publish()
        }
    }

    /** Sends the units of every root to [statuses]. Called under [lock]. */
    private fun publish() {
        statuses.value = units.map { (root, list) -> Status(root.toString(), list) }
    }

    /** The units under [root], by folder then tool, skipping hidden and output folders. */
    private fun findUnits(root: Path): List<BuildUnitResponse> {
        val found = mutableListOf<BuildUnitResponse>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                val name = dir.toAbsolutePath().normalize().let { (it.fileName ?: it).toString() }
                if (dir != root && (name.startsWith(".") || name in skipped)) return FileVisitResult.SKIP_SUBTREE
                val rel = root.relativize(dir).invariantSeparatorsPathString
                for ((tool, files) in buildFiles) {
                    if (files.any { dir.resolve(it).isRegularFile() }) found += BuildUnitResponse("$tool:$rel", name, rel, tool)
                }
                return FileVisitResult.CONTINUE
            }
        })
        return found.sortedWith(compareBy({ it.dir }, { it.tool }))
    }

    /** The compile check of [unit], run in [dir], before the caller's arguments. */
    private fun command(root: Path, unit: BuildUnitResponse, dir: Path, force: Boolean): List<String> =
        when (unit.tool) {
            "cargo" -> listOf("cargo", "check", "--message-format=short")
            "go" -> listOf("go", "vet", "./...")
            // --no: never download a package named tsc when TypeScript is not installed.
            "typescript" -> listOf("npx", "--no", "tsc", "--noEmit", "--pretty", "false")
            "python" -> listOf("python3", "-W", "always", "-m", "compileall", "-q", "-f", ".")
            else -> {
                // The wrapper usually sits at the top of a build of several projects.
                val wrapper = generateSequence(dir) { it.parent }.takeWhile { it.startsWith(root) }
                    .map { it.resolve("gradlew") }.firstOrNull { it.isExecutable() }
                // classes runs compileJava and compileKotlin, whichever the project has.
                listOf(wrapper?.toString() ?: "gradle", "classes") + if (force) listOf("--rerun-tasks") else emptyList()
            }
        }

    /** The problems in a tool's [output], with paths relative to [root]. */
    private fun parse(unit: BuildUnitResponse, root: Path, dir: Path, output: String): List<ProblemResponse> {
        val problems = mutableListOf<ProblemResponse>()
        fun add(file: String, line: Int, column: Int?, severity: String, message: String, code: String?) {
            problems += ProblemResponse(unit.id, relative(root, dir, file), line, column, null, null, message,
                code?.ifEmpty { null }, unit.tool, severity)
        }
        // Python names the file of an error on the lines before the error itself.
        var pyFile: String? = null
        var pyLine = 0
        for (text in output.lines()) {
            when (unit.tool) {
                "cargo" -> cargoLine.matchEntire(text)?.destructured?.let { (f, l, c, s, code, m) -> add(f, l.toInt(), c.toInt(), s, m, code) }
                "go" -> goLine.matchEntire(text)?.destructured?.let { (vet, f, l, c, m) ->
                    add(f, l.toInt(), c.toInt(), if (vet.isEmpty()) "warning" else "error", m, null)
                }
                "typescript" -> tscLine.matchEntire(text)?.destructured?.let { (f, l, c, s, code, m) -> add(f, l.toInt(), c.toInt(), s, m, code) }
                "python" -> {
                    pyWarning.matchEntire(text)?.destructured?.let { (f, l, code, m) -> add(f, l.toInt(), null, "warning", m, code) }
                    pyCompiling.matchEntire(text)?.let { pyFile = it.groupValues[1]; pyLine = 0 }
                    pyFileLine.matchEntire(text)?.let { pyLine = it.groupValues[1].toInt() }
                    pyError.matchEntire(text)?.destructured?.let { (code, m, l) ->
                        val file = pyFile
                        val line = l.toIntOrNull() ?: pyLine
                        if (file != null && line > 0) add(file, line, null, "error", m, code)
                        pyFile = null
                    }
                }
                else -> {
                    val kotlin = kotlinLine.matchEntire(text) ?: kotlinOldLine.matchEntire(text)
                    kotlin?.destructured?.let { (s, f, l, c, m) -> add(f, l.toInt(), c.toInt(), if (s == "w") "warning" else "error", m, null) }
                    javacLine.matchEntire(text)?.destructured?.let { (f, l, s, code, m) -> add(f, l.toInt(), null, s, m, code) }
                }
            }
        }
        return problems
    }

    /**
     * [file] relative to [root], "/"-separated. A relative [file] is looked up from [dir] upwards,
     * since Cargo names files from the workspace's top.
     */
    private fun relative(root: Path, dir: Path, file: String): String {
        val path = generateSequence(dir) { it.parent }.takeWhile { it.startsWith(root) }
            .map { it.resolve(file).normalize() }.firstOrNull { it.exists() } ?: dir.resolve(file).normalize()
        return root.relativize(path).invariantSeparatorsPathString
    }

    private companion object {
        /** The build files that make a folder a unit, by tool. */
        val buildFiles = linkedMapOf(
            "gradle" to listOf("build.gradle", "build.gradle.kts"),
            "typescript" to listOf("tsconfig.json"),
            "python" to listOf("pyproject.toml", "setup.py"),
            "go" to listOf("go.mod"),
            "cargo" to listOf("Cargo.toml"),
        )

        /** Output and environment folders, never searched for units. */
        val skipped = setOf("target", "node_modules", "build", "dist", "out", "__pycache__", "venv")

        /** `src/main.rs:2:9: warning: unused variable: ...`, `...: error[E0425]: ...` */
        val cargoLine = Regex("""^(.+?):(\d+):(\d+): (warning|error)(?:\[(\w+)\])?: (.*)$""")

        /** `./a.go:3:2: finding`, or `vet: ./a.go:3:2: undefined: y` for an error. */
        val goLine = Regex("""^(vet: )?(.+?\.go):(\d+):(\d+): (.*)$""")

        /** `src/a.ts(3,7): error TS2322: ...` */
        val tscLine = Regex("""^(.+?)\((\d+),(\d+)\): (error|warning) (TS\d+): (.*)$""")

        /** `./a.py:2: SyntaxWarning: "is" with a literal. ...` */
        val pyWarning = Regex("""^(.+?):(\d+): (\w+Warning): (.*)$""")

        /** `*** Error compiling './a.py'...` */
        val pyCompiling = Regex("""^\*\*\* Error compiling '(.+)'\.\.\.$""")

        /** `  File "./a.py", line 1` */
        val pyFileLine = Regex("""^ {2}File ".+", line (\d+)$""")

        /** `SyntaxError: invalid syntax`, or `Sorry: IndentationError: unexpected indent (a.py, line 3)` */
        val pyError = Regex("""^(?:Sorry: )?(\w+Error): (.*?)(?: \(.+, line (\d+)\))?$""")

        /** `w: file:///p/A.kt:3:9 Variable 'x' is never used` (Kotlin 2) */
        val kotlinLine = Regex("""^([we]): (?:file://)?(.+?):(\d+):(\d+) (.*)$""")

        /** `w: /p/A.kt: (3, 9): Variable 'x' is never used` (Kotlin 1) */
        val kotlinOldLine = Regex("""^([we]): (.+?): \((\d+), (\d+)\): (.*)$""")

        /** `/p/A.java:5: warning: [deprecation] ...` */
        val javacLine = Regex("""^(.+\.java):(\d+): (warning|error): (?:\[([\w-]+)] )?(.*)$""")
    }
}
