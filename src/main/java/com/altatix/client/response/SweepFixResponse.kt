package com.altatix.client.response

/** A file's fix: its text before and after, and the edits between them. */
data class SweepFixResponse(
    val warningId: String,
    val before: String,
    val after: String,
    val edits: List<SweepEditResponse>,
)
