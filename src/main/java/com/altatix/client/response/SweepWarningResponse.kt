package com.altatix.client.response

/** One compiler warning of a sweep, with its state in the sweep and the note that explains it. */
data class SweepWarningResponse(
    val id: String,
    val unit: String,
    val path: String,
    val line: Int,
    val column: Int?,
    val endLine: Int?,
    val endColumn: Int?,
    val message: String,
    val code: String?,
    val tool: String,
    val shortMessage: String,
    val state: String = "found",
    val note: String? = null,
    val error: String? = null,
)
