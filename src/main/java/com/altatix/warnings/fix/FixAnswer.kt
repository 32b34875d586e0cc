package com.altatix.warnings.fix

/**
 * Every field has a default, so FixAnswer() means no edits, no skips, readable.
 */
data class FixAnswer(
    val edits: List<FixEdit> = emptyList(),
    val skipped: List<FixSkip> = emptyList(),
    val unreadable: Boolean = false,
)
