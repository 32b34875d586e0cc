package com.altatix.client.response

/** One file a sweep fixes: its state, how many fixes were written and in which order. */
data class SweepFileResponse(
    val path: String,
    val state: String,
    val fixes: Int = 0,
    val order: Int? = null,
    val note: String? = null,
    val errorCount: Int = 0,
)
