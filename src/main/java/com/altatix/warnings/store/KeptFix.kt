package com.altatix.warnings.store

/**
 * A file's proposed rewrite kept after its sweep, with its [edits] and the skipped and asked
 * warnings by number.
 */
data class KeptFix(
    val original: String,
    val before: String,
    val after: String,
    val edits: List<KeptEdit> = emptyList(),
    val skipped: Map<Int, String> = emptyMap(),
    val asked: Map<Int, String> = emptyMap(),
)
