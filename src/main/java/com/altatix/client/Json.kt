package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jsonMapper
import tools.jackson.module.kotlin.kotlinModule
import tools.jackson.module.kotlin.readValue

/** Reads and writes the client's types as JSON, Kotlin defaults and nullable fields included. */
object Json {
    @PublishedApi
    internal val mapper: JsonMapper = jsonMapper { addModule(kotlinModule()) }

    /** Reads [text] as a [T]. */
    inline fun <reified T> read(text: String): T = mapper.readValue(text)

    /** Writes [value] as JSON text. */
    fun write(value: Any): String = mapper.writeValueAsString(value)
}
