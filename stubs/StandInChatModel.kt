// A stand-in for a real AI model, which this machine can't reach. It computes its answer from the
// request: for each warning whose message quotes a name that stands on the warning's line, it
// renames that name to `_name` (the usual fix for an unused variable), and skips every other one.
package stubs

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** Answers a fix request in the JSON form the fix prompt asks for, without any model behind it. */
class StandInChatModel : ChatModel {
    override fun doChat(request: ChatRequest): ChatResponse {
        val text = request.messages().filterIsInstance<UserMessage>().last().singleText()
        val lines = mutableMapOf<Int, String>()
        val fixes = mutableListOf<Map<String, Any>>()
        val skipped = mutableListOf<Map<String, Any>>()
        for (row in text.split("\n")) {
            fileLine.matchEntire(row)?.let { lines[it.groupValues[1].toInt()] = it.groupValues[2] }
            val warning = warningLine.matchEntire(row) ?: continue
            val number = warning.groupValues[1].toInt()
            val line = lines[warning.groupValues[2].toInt()]
            // The first quoted name that stands on the warning's line as a whole word.
            val word = quoted.findAll(warning.groupValues[3])
                .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
                .map { Regex("(?<![\\w$])${Regex.escape(it)}(?![\\w$])") }
                .firstOrNull { line != null && it.containsMatchIn(line) }
            if (line != null && word != null) {
                val new = line.replace(word) { "_${it.value}" }
                fixes += mapOf("warnings" to listOf(number), "old" to line, "new" to new)
            } else {
                skipped += mapOf("warning" to number, "why" to "The warning names nothing on its line that a rename would fix.")
            }
        }
        val answer = Json.write(mapOf("fixes" to fixes, "skipped" to skipped))
        return ChatResponse.builder().aiMessage(AiMessage.from(answer)).build()
    }

    private companion object {
        /** A numbered file line: its number, a tab, then the line. */
        val fileLine = Regex("(\\d+)\t(.*)")

        /** A warning: its number, its line, an optional column and code, then its message. */
        val warningLine = Regex("(\\d+)\\. line (\\d+)(?:, column \\d+)?(?: \\[[^]]*])?: (.*)")

        /** A name quoted in backticks or single quotes. */
        val quoted = Regex("`([^`]+)`|'([^']+)'")
    }
}
