package com.altatix.warnings.fix

/**
 * Column and code may be null; number, line and message are always set.
 */
data class FixWarning(
    val number: Int,
    val line: Int,
    val column: Int?,
    val message: String,
    val code: String?,
)
