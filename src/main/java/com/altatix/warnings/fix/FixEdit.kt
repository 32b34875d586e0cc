package com.altatix.warnings.fix

/**
 * One edit may list several warning numbers and swaps old text for new.
 */
data class FixEdit(
    val warnings: List<Int>,
    val old: String,
    val new: String,
)
