package app.sweep

import com.altatix.warnings.fix.PlacedEdit
import kotlin.ranges.IntRange

/**
 * Maps a line of the file before the edits to the lines it becomes after them. Lines an edit
 * touches map to the lines the edit leaves. Lines below an edit move by the lines the edits
 * above them added or removed.
 */
internal class LineShiftMap(text: String, edits: List<PlacedEdit>) {

    /** [start] is where the edit's lines start and [end] where they end, both in the pre-fix
     *  file. [newLength] is how many lines they come out as. [lineDelta] is how many lines the
     *  edit adds (negative when it removes some), which moves the lines below it. */
    private class LineShift(val start: Int, val end: Int, val newLength: Int, val lineDelta: Int)

    private val shifts: List<LineShift> = ArrayList<LineShift>(edits.size).apply {
        var lineAt = 1
        var offsetAt = 0
        // Left to right so the lines between edits can be counted once on the way.
        for (e in edits.sortedBy { it.from }) {
            val start = lineAt + text.countNewlines(offsetAt, e.from)
            val lineAtTo = start + text.countNewlines(e.from, e.to)
            // Text ending at a line's end doesn't run on into the next.
            val end = if (e.to > e.from && text[e.to - 1] == '\n') lineAtTo - 1 else lineAtTo
            // Inserted newlines minus removed ones. Replacing "a\nb\n" with "c\n" gives -1.
            val delta = e.insert.count { it == '\n' } - (lineAtTo - start)
            // Whole lines taken out with nothing put in may leave no line behind.
            val startsLines = e.insert.isEmpty() && (e.from == 0 || text[e.from - 1] == '\n')
            val newLength = maxOf(if (startsLines) 0 else 1, end - start + 1 + delta)
            // Edits that share a line merge into one span.
            val last = lastOrNull()?.takeIf { start <= it.end }
            if (last != null) {
                // A merged span never drops below 1 line, even when both edits took whole lines
                // out.
                val mergedEnd = maxOf(last.end, end)
                set(lastIndex, LineShift(
                    last.start,
                    mergedEnd,
                    maxOf(1, mergedEnd - last.start + 1 + last.lineDelta + delta),
                    last.lineDelta + delta))
            } else add(LineShift(start, end, newLength, delta))
            lineAt = lineAtTo
            offsetAt = e.to
        }
    }

    /** The span of the post-fix file covered by the pre-fix line [line]. */
    fun mapRange(line: Int): IntRange {
        var shift = 0
        for (s in shifts) {
            if (line < s.start) break
            // Every line inside a span maps to the whole span. The range is empty when the span
            // left no lines.
            if (line <= s.end) return s.start + shift until s.start + shift + s.newLength
            shift += s.lineDelta
        }
        return (line + shift) .. (line + shift)
    }

    /** The newlines from [from] up to, not including, [to]. */
    private fun String.countNewlines(from: Int, to: Int): Int {
        var count = 0
        for (i in from until to) {
            if (this[i] == '\n') count++
        }
        return count
    }
}
