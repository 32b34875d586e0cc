package app.sweep

import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * The app's access to the files of the open folder. Paths are relative to [root] with "/"
 * separators, as warnings carry them.
 */
class AppConfig(private val root: Path) {
    /** A file's [text] and a [version] that changes when the file changes. */
    class FileText(val text: String, val version: String)

    /** Whether every change of a commit was written. */
    class CommitResult(val complete: Boolean)

    /** Reads the file at [path] with its version; throws [ReadFailure] when it can't be read. */
    @Synchronized
    fun read(path: String): FileText {
        val bytes =
            try {
                Files.readAllBytes(root.resolve(path))
            } catch (e: IOException) {
                throw ReadFailure("$path could not be read: ${e.message}")
            }
        val version = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return FileText(String(bytes, Charsets.UTF_8), version)
    }

    /**
     * Writes [text] to [path] when the file still has [version], else throws [ReadFailure] and
     * leaves the file. [author] and [source] say who wrote it and for which sweep.
     */
    @Synchronized
    fun write(path: String, text: String, version: String, author: Author, source: String) {
        if (read(path).version != version) {
            throw ReadFailure("$path has changed since it was read.")
        }
        Files.writeString(root.resolve(path), text)
    }

    /** Writes each change only where its file still holds the old text; complete when all were written. */
    @Synchronized
    fun commit(changes: List<FileChange>, author: Author): CommitResult {
        var complete = true
        for (change in changes) {
            val current =
                try {
                    read(change.path).text
                } catch (_: ReadFailure) {
                    null
                }
            if (current == change.old) {
                Files.writeString(root.resolve(change.path), change.new)
            } else {
                complete = false
            }
        }
        return CommitResult(complete)
    }
}
