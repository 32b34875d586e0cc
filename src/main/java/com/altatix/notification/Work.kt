package com.altatix.notification

/** A piece of work shown as a progress entry: its [id], its [label], and the [book] it belongs to. */
data class Work(val id: String, val label: String, val book: String)
