/*
 * Checks EditApplier.apply, which places each Replacement by finding its old text in the file. It
 * returns the new text, the placed edits with their indexes in the input list, and a reason keyed
 * by the index of each refused edit.
 */
package app.sweep

import com.altatix.warnings.fix.Replacement
import kotlin.test.Test
import kotlin.test.assertEquals

class EditApplierTest {
    private fun apply(text: String, vararg edits: Pair<String, String>) =
        EditApplier.apply(text, edits.map { Replacement(it.first, it.second) })

    @Test
    fun `refuses an edit whose text is missing, repeated or empty, and places the rest`() {
        // Only edit 3 places: "let z" is absent, "= 1;" occurs on both lines, and an empty old
        // text names nothing.
        val result = apply("let x = 1;\nlet y = 1;\n", "let z" to "let _z", "= 1;" to "= 2;", "" to "a", "let x" to "let _x")
        assertEquals("let _x = 1;\nlet y = 1;\n", result.text)
        assertEquals(listOf(3), result.edits.map { it.index })
        assertEquals(
            mapOf(
                0 to "The text it replaces is not in the file.",
                1 to "The text it replaces is in the file more than once.",
                2 to "It named no text to replace.",
            ),
            result.rejections,
        )
    }

    @Test
    fun `refuses an edit that overlaps an earlier one but keeps edits that only touch`() {
        // "cd" places first; "bc" shares the "c" and is refused, while "ab" and "ef" only border
        // it. Placed edits come back in file order, so the indexes read 3, 0, 2.
        val result = apply("abcdef", "cd" to "X", "bc" to "Y", "ef" to "Z", "ab" to "W")
        assertEquals("WXZ", result.text)
        assertEquals(listOf(3, 0, 2), result.edits.map { it.index })
        assertEquals(mapOf(1 to "It overlaps another fix of this file."), result.rejections)
    }

    @Test
    fun `retries an LF edit as CRLF only in a CRLF file`() {
        // An LF old text is tried again with CRLF line ends in a CRLF file, but a CRLF old text is
        // not reduced to LF in an LF file.
        assertEquals("x\r\ny\r\nc", apply("a\r\nb\r\nc", "a\nb" to "x\ny").text)
        val lf = apply("a\nb\nc", "a\r\nb" to "x")
        assertEquals("a\nb\nc", lf.text)
        assertEquals(mapOf(0 to "The text it replaces is not in the file."), lf.rejections)
    }
}
