package com.altatix.warnings.fix

/**
 * Keeps the rejected FixEdit whole, together with the reason it was refused.
 */
data class RefusedEdit(val edit: FixEdit, val why: String)
