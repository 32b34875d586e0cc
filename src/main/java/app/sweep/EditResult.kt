package app.sweep

import com.altatix.warnings.fix.PlacedEdit

/**
 * What [EditApplier.apply] produced for one file: the new text, the edits that were placed,
 * and the edits that were turned away with a reason a person can act on.
 *
 * [edits] run in file order, and each [PlacedEdit.insert] carries the new text.
 *
 * @property text the file with the accepted edits applied
 * @property edits the accepted edits, in file order
 * @property rejections reasons keyed by the edit's index in the input list
 */
class EditResult(
  val text: String,
  val edits: List<PlacedEdit>,
  val rejections: Map<Int, String>,
)
