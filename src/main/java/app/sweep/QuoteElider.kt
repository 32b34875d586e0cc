package app.sweep

/**
 * Takes the first line of a text and shortens its quoted spans to their quote marks around an
 * ellipsis (`'cannot find: x'` → `'…'`).
 */
object QuoteElider {

    // A single quote counts only where no letter or digit touches it, so apostrophes inside
    // words (don't) do not open a span.
    private val quotedPattern = Regex("(?<![\\p{L}\\p{N}])'[^'\\n]*'(?![\\p{L}\\p{N}])|\"[^\"\\n]*\"|`[^`\\n]*`")

    /**
     * Each span keeps only its two quote marks around an ellipsis, so 'cannot find: x' becomes
     * '…'.
     */
    fun elideQuotes(text: String): String =
        text.trim().lineSequence().first().trim().replace(quotedPattern) { match ->
            "${match.value.first()}…${match.value.last()}"
        }
}
