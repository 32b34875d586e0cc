package com.altatix.client.response

/** One edit of a fix: the span it replaces, its text, and the ids of the warnings it fixes. */
data class SweepEditResponse(
    val from: Int,
    val to: Int,
    val insert: String,
    val labels: List<String>,
)
