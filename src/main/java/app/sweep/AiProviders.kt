package app.sweep

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** Turns an [AiProvider] into something that can be chatted with. */
object AiProviders {
    /** Sends chat requests to one model. */
    class Chat(private val model: ChatModel) {
        /** Runs [request] on the model; [purpose] and [source] name what it is for and whose text it holds. */
        fun chat(purpose: String, request: ChatRequest, source: String): ChatResponse = model.chat(request)
    }

    /**
     * The chat of [provider]'s model.
     *
     * @throws CodedException `AI_OFF` when the provider has no model
     */
    fun resolve(provider: AiProvider): Chat =
        Chat(provider.model ?: throw CodedException("AI_OFF", "AI is off. Pick a provider in Settings."))
}
