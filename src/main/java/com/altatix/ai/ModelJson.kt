package com.altatix.ai

import com.altatix.client.Json
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/** Reads a model's answer as JSON and picks members out of it. */
object ModelJson {
    /**
     * The JSON object in [text], from its first `{` to its last `}` so fences around it are
     * dropped; null when there is none.
     */
    fun parse(text: String): JsonNode? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end < start) return null
        return try {
            Json.mapper.readTree(text.substring(start, end + 1)).takeIf { it.isObject }
        } catch (e: JacksonException) {
            null
        }
    }

    /** The objects in the array member [name] of [node]; empty when there is no such array. */
    fun items(node: JsonNode, name: String): List<JsonNode> =
        node.get(name)?.takeIf { it.isArray }?.filter { it.isObject } ?: emptyList()

    /** The text member [name] of [node], or null when it is missing or not text. */
    fun string(node: JsonNode, name: String): String? =
        node.get(name)?.takeIf { it.isString }?.stringValue()
}
