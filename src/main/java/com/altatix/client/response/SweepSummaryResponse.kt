package com.altatix.client.response

/** A kept sweep's figures for the list of sweeps. */
data class SweepSummaryResponse(
    val id: String,
    val scope: String,
    val units: List<String>,
    val phase: String,
    val scanned: Boolean,
    val savedAt: Long,
    val warnings: Int,
    val fixed: Int,
    val written: Int,
    val remains: Int,
    val skipped: Int,
    val undone: Int,
    val applied: Int,
    val newErrors: Int?,
)
