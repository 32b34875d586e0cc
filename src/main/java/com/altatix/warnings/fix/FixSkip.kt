package com.altatix.warnings.fix

/**
 * Pairs a single warning number with the reason it received no edit.
 */
data class FixSkip(
    val warning: Int,
    val why: String,
)
