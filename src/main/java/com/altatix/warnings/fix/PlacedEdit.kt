package com.altatix.warnings.fix

/**
 * Nothing here checks that from does not exceed to, or that either is non-negative.
 */
data class PlacedEdit(val index: Int, val from: Int, val to: Int, val insert: String)
