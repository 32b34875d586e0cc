package com.altatix.warnings.fix

/** Resolved edit: the placed replacement and the warning numbers it covers. */
data class FixedEdit(val placed: PlacedEdit, val warnings: List<Int>)
