package app.sweep

import com.altatix.ai.ModelJson
import com.altatix.warnings.fix.FixAnswer
import com.altatix.warnings.fix.FixEdit
import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.FixSkip
import com.altatix.warnings.fix.RefusedEdit
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import tools.jackson.databind.JsonNode

/**
 * Asks the AI to fix the warnings of one request and reads the answer as JSON.
 *
 * An answer that is not JSON is not a failure: it comes back marked unreadable.
 *
 * @param provider the AI provider that performs the fix
 */
class AiFixWriter(
  private val provider: AiProvider,
) : FixService {
  /**
   * Confirms that AI is available.
   *
   * @throws CodedException `AI_OFF` when AI is not available
   */
  override fun reset() {
    // reset() only checks availability and throws on failure; it holds no state to clear.
    if (!provider.config().available) {
      throw CodedException(
        "AI_OFF",
        "AI is off, so nothing can write the fixes. Pick a provider in Settings.",
      )
    }
  }

  override suspend fun fix(
    request: FixRequest,
    refused: List<RefusedEdit>,
    source: String,
  ): FixAnswer {
    val messages =
      arrayOf<ChatMessage>(
        SystemMessage.from(FixPrompt.prompt),
        UserMessage.from(FixPrompt.userMessage(request, refused)),
      )
    val chatRequest = ChatRequest.builder().messages(*messages).build()
    val chatProvider = AiProviders.resolve(provider)
    val response = chatProvider.chat("warning-fix", chatRequest, source)
    // Passing the request's own warning numbers lets parse drop any number the model invents.
    return parse(response.aiMessage().text().orEmpty(), request.warnings.map { it.number }.toSet())
  }

  companion object {
    /**
     * Reads the answer as JSON. Warning numbers that this request does not report are dropped.
     * An answer that is not JSON comes back marked unreadable.
     *
     * @param text the raw model answer
     * @param warnings the warning numbers this request reports
     * @return the edits and skips the model named
     */
    fun parse(
      text: String,
      warnings: Set<Int>,
    ): FixAnswer {
      // Text that is not JSON yields an unreadable answer with no edits and no skips.
      val root =
        ModelJson.parse(text)
          ?: return FixAnswer(unreadable = true)
      val edits = mutableListOf<FixEdit>()
      for (item in ModelJson.items(root, "fixes")) {
        // A fix whose numbers all fall outside this request ends up with an empty list and is
        // dropped below.
        val numbers = intList(item.get("warnings")).filter { it in warnings }
        val old = ModelJson.string(item, "old")
        val new = ModelJson.string(item, "new")
        // A fix missing `old` or `new` is dropped. An empty `old` still passes here; EditApplier
        // rejects it.
        if (numbers.isNotEmpty() && old != null && new != null) {
          edits += FixEdit(numbers, old, new)
        }
      }
      val skips = mutableListOf<FixSkip>()
      for (item in ModelJson.items(root, "skipped")) {
        // A number written as a string or a fraction gives null, so that skip is dropped.
        val number = item.get("warning")?.takeIf { it.isIntegralNumber }?.asInt()
        if (number != null && number in warnings) {
          // A missing `why` keeps the skip with an empty reason.
          skips += FixSkip(number, ModelJson.string(item, "why")?.trim().orEmpty())
        }
      }
      return FixAnswer(edits = edits, skipped = skips)
    }

    /**
     * The warning numbers a model lists, in its own order. Anything that is not an integral number is dropped.
     *
     * @param node the `warnings` member of a fix, when the model set one
     * @return the warning numbers as the model named them
     */
    private fun intList(node: JsonNode?): List<Int> =
      node
        ?.takeIf { it.isArray }
        ?.mapNotNull { element -> element.takeIf { it.isIntegralNumber }?.asInt() }
        ?: emptyList()
  }
}
