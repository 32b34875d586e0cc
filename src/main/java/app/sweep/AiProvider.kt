package app.sweep

import dev.langchain4j.model.chat.ChatModel

/** The AI model a caller picked for writing fixes, or null when AI is off. */
class AiProvider(val model: ChatModel?) {
    /** Whether a model is there to use. */
    class Config(val available: Boolean)

    /** What this provider offers. */
    fun config(): Config = Config(model != null)
}
