package app.sweep

import com.altatix.warnings.fix.FixedEdit

/** Original and fixed text with the edits between them and messages by warning number. */
class FixBundle(
    val original: String,
    val fixed: String,
    val edits: List<FixedEdit>,
    val messages: Map<Int, String>,
) {

    /**
     * Built once on first use from the original text and the edits' placed spans; the fixed text
     * is not used.
     */
    internal val lineMap by lazy { buildLineMap(this) }

    /** Warning numbers covered by this bundle's edits. */
    val warningNumbers get() = edits.flatMap { it.warnings }.toSet()

    private fun buildLineMap(bundle: FixBundle): LineShiftMap = LineShiftMap(bundle.original, bundle.edits.map { it.placed })
}
