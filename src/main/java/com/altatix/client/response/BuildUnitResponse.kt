package com.altatix.client.response

/** A build unit: a folder ([dir], relative to the root) built by one [tool], and its last build. */
data class BuildUnitResponse(
    val id: String,
    val name: String,
    val dir: String,
    val tool: String,
    val state: String = "not_built",
    val errors: Int = 0,
)
