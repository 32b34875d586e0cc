package app.sweep

import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.FixedEdit
import com.altatix.warnings.fix.RefusedEdit
import com.altatix.warnings.fix.Replacement
import java.util.Locale

/**
 * Turns a [FixRequest] and its file's text into the final [FixBundle]. It asks the model and applies
 * what it sends against the file. When some edits cannot be made, it asks once more for those
 * edits' warnings. Then it says why each warning left unfixed ends as it does.
 */
internal class FixApplier(private val client: FixService) {

    suspend fun fix(request: FixRequest, source: String): FixBundle {
        val answer = client.fix(request, emptyList(), source)
        if (answer.unreadable) {
            // Nothing can be applied, so every warning gets the same reason.
            return FixBundle(request.text, request.text, emptyList(), request.warnings.associate {
                it.number to "The model's answer for this file could not be read."
            })
        }
        var edits = answer.edits
        var skipped = answer.skipped
        var result = EditApplier.apply(request.text, edits.map { Replacement(it.old, it.new) })
        // Ask again for the edits that could not be made, and keep the ones that could.
        if (result.rejections.isNotEmpty()) {
            val refused = result.rejections.map { (index, why) -> RefusedEdit(edits[index], why) }
            val retry = client.fix(request, refused, source)
            // Rejection keys index the first list, so rejected edits are dropped before the
            // retry's are appended. From here on, every index refers to the new list.
            edits = edits.filterIndexed { i, _ -> i !in result.rejections } + retry.edits
            skipped = skipped + retry.skipped
            result = EditApplier.apply(request.text, edits.map { Replacement(it.old, it.new) })
        }
        // The index points into edits, which is the list this result was built from.
        val fixed = result.edits.map { placed -> FixedEdit(placed, edits[placed.index].warnings) }
        val covered = fixed.flatMap { it.warnings }.toSet()
        // Keeps the order of the request's warnings.
        val notMade = LinkedHashMap<Int, String>()
        for (w in request.warnings) {
            if (w.number in covered) continue
            // Only rejections from the final apply are checked. The first rejected edit listing
            // the warning gives the reason.
            val refusal = result.rejections.entries
                .firstOrNull { edits[it.key].warnings.contains(w.number) }?.value
            notMade[w.number] = if (refusal == null) {
                // A blank reason counts as none.
                skipped.find { it.warning == w.number }?.why?.takeIf { it.isNotBlank() }
                    ?: "The model did not say how to fix it."
            } else {
                "Its fix could not be made in the file: ${refusal.replaceFirstChar { it.lowercase(Locale.ROOT) }}"
            }
        }
        return FixBundle(request.text, result.text, fixed, notMade)
    }
}
