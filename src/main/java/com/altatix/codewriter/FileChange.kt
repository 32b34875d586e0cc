package com.altatix.codewriter

/** A change to the file at [path]: its [old] text is to be replaced by [new]. */
data class FileChange(val path: String, val old: String, val new: String)
