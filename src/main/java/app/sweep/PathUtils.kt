package app.sweep

import com.altatix.client.response.BuildUnitResponse

/** Path and scope rules: confine a path to the folder, then resolve the unit. */
object PathUtils {

    fun normalizePath(path: String): String {
        val parts = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        // Any ".." is refused, even "a/../b", which would stay inside.
        if (parts.any { it == ".." }) {
            throw StatusException(400, "That is outside the open folder.")
        }
        return parts.joinToString("/")
    }

    /**
     * The "$base/" prefix keeps "ab" out of "a"; an empty base holds every path.
     */
    fun isInside(base: String, target: String) = base.isEmpty() || target == base || target.startsWith("$base/")

    /**
     * Units relevant to a folder: those under it, else the deepest unit(s) enclosing it, else none.
     */
    fun filterUnitsByDir(units: List<BuildUnitResponse>, dir: String): List<BuildUnitResponse> {
        val under = units.filter { isInside(dir, it.dir) }
        if (under.isNotEmpty()) return under
        val ancestors = units.filter { isInside(it.dir, dir) }
        val deepest = ancestors.maxOfOrNull { it.dir.length } ?: return emptyList()
        // Ties keep every unit at the deepest level.
        return ancestors.filter { it.dir.length == deepest }
    }
}
