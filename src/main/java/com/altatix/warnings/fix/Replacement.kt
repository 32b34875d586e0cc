package com.altatix.warnings.fix

/**
 * Unlike FixEdit, this carries no warning numbers, only old and new text.
 */
data class Replacement(val old: String, val new: String)
