package com.altatix.client.response

/**
 * One folder's warnings sweep as the client sees it. A response that holds only the folder's
 * [path] is the idle one: nothing has been swept there yet.
 */
data class WarningSweepResponse(
    val path: String,
    val id: String = "",
    val scope: String = "",
    val units: List<String> = emptyList(),
    val phase: String = "idle",
    val scanned: Boolean = false,
    val warnings: List<SweepWarningResponse> = emptyList(),
    val files: List<SweepFileResponse> = emptyList(),
    val notes: List<String> = emptyList(),
    val revision: Long = 0,
    val stale: Boolean = false,
    val error: String? = null,
    val newErrors: Int? = null,
)
