package com.altatix.warnings.fix

/**
 * Bundles the path and text together with the warnings raised against them.
 */
data class FixRequest(
    val path: String,
    val text: String,
    val warnings: List<FixWarning>,
)
