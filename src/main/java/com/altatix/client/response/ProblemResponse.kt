package com.altatix.client.response

/**
 * A problem a build reported, at [path] relative to the root. [stale] when the file changed after
 * that build.
 */
data class ProblemResponse(
    val unit: String,
    val path: String,
    val line: Int,
    val column: Int?,
    val endLine: Int?,
    val endColumn: Int?,
    val message: String,
    val code: String?,
    val tool: String,
    val severity: String,
    val stale: Boolean = false,
)
