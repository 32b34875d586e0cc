package com.altatix.warnings.store

/** One kept [FixedEdit] — its placed span, text, and the warnings it covered. */
data class KeptEdit(val index: Int, val from: Int, val to: Int, val insert: String, val warnings: List<Int> = emptyList())
