package app.sweep

import com.altatix.warnings.fix.PlacedEdit
import com.altatix.warnings.fix.Replacement

/**
 * Turns a model's answer into placed edits against the given text of a file.
 *
 * Every edit is found by text, and the text found may appear only once.
 */
object EditApplier {
  /**
   * Places [replacements] against [text].
   *
   * Each replacement's `old` text must appear exactly once in [text] and must not overlap
   * another accepted replacement. Edits that fail those checks are rejected individually,
   * with a reason a person can act on, and the rest are still placed. An empty `old` is
   * never an edit: it would match at every position.
   *
   * A file whose text uses CRLF line endings is treated as one whose text the model may
   * have retyped with LF endings, so an `old` that is not found is matched again after
   * turning its line endings into CRLF. An `old` found as written is used unchanged.
   *
   * @param text the current contents of the file
   * @param replacements the model's edits in the file, in the order the model gave them
   * @return the new text with the placed edits and the rejections
   */
  fun apply(
    text: String,
    replacements: List<Replacement>,
  ): EditResult {
    val placed = mutableListOf<PlacedEdit>()
    val rejections = mutableMapOf<Int, String>()
    val useCrlf = text.contains("\r\n")
    for ((index, replacement) in replacements.withIndex()) {
      // Only an `old` missing as written is retried in CRLF, e.g. "a\nb" becomes "a\r\nb" to match
      // the file.
      val use = if (useCrlf && replacement.old.isNotEmpty() && replacement.old !in text) {
        replacement.toCrlf()
      } else {
        replacement
      }
      val at = text.indexOf(use.old)
      // Empty is checked first because indexOf("") returns 0 and would look like a match.
      val rejection = when {
        use.old.isEmpty() -> "It named no text to replace."
        use.old == use.new -> "It changes nothing."
        at < 0 -> "The text it replaces is not in the file."
        // Searching from at + 1 also counts overlapping repeats: "aa" occurs twice in "aaa".
        text.indexOf(use.old, at + 1) >= 0 -> "The text it replaces is in the file more than once."
        // Ranges are half-open, so edits that only touch are both kept. Edits are checked against
        // earlier ones in the model's order, so the earlier edit wins.
        placed.any { at < it.to && it.from < at + use.old.length } -> "It overlaps another fix of this file."
        else -> null
      }
      if (rejection != null) {
        rejections[index] = rejection
        continue
      }
      // Offsets refer to the unchanged text; nothing is applied until all edits are checked.
      placed += PlacedEdit(index, at, at + use.old.length, use.new)
    }
    // Placed edits never overlap, so sorting by start lets the cursor only move forward.
    if (placed.size > 1) placed.sortWith(compareBy(PlacedEdit::from))
    val out = StringBuilder(text.length)
    var cursor = 0
    for (edit in placed) {
      out.append(text, cursor, edit.from).append(edit.insert)
      cursor = edit.to
    }
    out.append(text, cursor, text.length)
    return EditResult(out.toString(), placed, rejections)
  }

  /**
   * Rewrites both sides of an edit to CRLF line endings.
   *
   * @param replacement the edit exactly as the model wrote it
   * @return the edit with both sides converted
   */
  private fun Replacement.toCrlf(): Replacement =
    Replacement(old = old.lfToCrlf(), new = new.lfToCrlf())

  /**
   * Turns every line ending into CRLF: a `\r\n` already in the text is first reduced to `\n`,
   * so it does not become `\r\r\n`.
   *
   * @return the text with CRLF line endings
   */
  private fun String.lfToCrlf(): String = replace("\r\n", "\n").replace("\n", "\r\n")
}
