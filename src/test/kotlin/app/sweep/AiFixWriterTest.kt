/*
 * Drives FixApplier over AiFixWriter and AiProvider on one fixed Rust request with two warnings,
 * checking how a model's answer becomes the fixed text, the set of fixed warning numbers and a
 * reason for each warning left unfixed. Each case builds a new chain through fix, which blocks on
 * the suspending call. Scripted replays set answers and records every prompt, so a case can check
 * that a refused edit leads to a second request that carries the refusal.
 */
package app.sweep

import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.FixWarning
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.StandInChatModel

class AiFixWriterTest {
    /**
     * Warning 1's message quotes `x`, which stands on the `let x = 5;` line, while warning 2's
     * message quotes no name, so StandInChatModel renames `x` to `_x` and can only skip warning 2.
     */
    private val request = FixRequest(
        "src/main.rs",
        "fn main() {\n    let x = 5;\n}\n\nfn helper() {}\n",
        listOf(
            FixWarning(1, 2, 9, "unused variable: `x`", "unused_variables"),
            FixWarning(2, 5, 1, "missing documentation for a function", "missing_docs"),
        ),
    )

    /** A model that gives [answers] in turn and keeps the user messages it was sent. */
    private class Scripted(private vararg val answers: String) : ChatModel {
        val asked = mutableListOf<String>()

        override fun doChat(request: ChatRequest): ChatResponse {
            asked += request.messages().filterIsInstance<UserMessage>().last().singleText()
            // The answer is picked by the number of prompts so far minus one: the first call gets
            // answers[0] and the retry answers[1]; a third call would index past the array and
            // throw.
            return ChatResponse.builder().aiMessage(AiMessage.from(answers[asked.size - 1])).build()
        }
    }

    private fun fix(model: ChatModel) = runBlocking { FixApplier(AiFixWriter(AiProvider(model))).fix(request, "sweep-id") }

    @Test
    fun `fixes an unused variable and passes on the reason for a skipped warning`() {
        val bundle = fix(StandInChatModel())
        assertEquals("fn main() {\n    let _x = 5;\n}\n\nfn helper() {}\n", bundle.fixed)
        assertEquals(setOf(1), bundle.warningNumbers)
        assertEquals(setOf(2), bundle.messages.keys)
        assertTrue(bundle.messages.getValue(2).isNotBlank())
    }

    @Test
    fun `an answer that is not JSON leaves every warning with the same reason`() {
        val bundle = fix(Scripted("Rename x to _x and remove helper."))
        assertEquals(request.text, bundle.fixed)
        assertEquals(
            mapOf(1 to "The model's answer for this file could not be read.", 2 to "The model's answer for this file could not be read."),
            bundle.messages,
        )
    }

    @Test
    fun `asks again for a refused edit and keeps the retry`() {
        // The first answer wraps its JSON in a code fence, names an old text that is not in the
        // file, and skips an unknown warning 7; the expected result keeps the retry's edit and the
        // reason for warning 2, and drops warning 7.
        val model = Scripted(
            """```json
            {"fixes":[{"warnings":[1],"old":"let y = 5;","new":"let _y = 5;"}],"skipped":[{"warning":2,"why":"Other files may call it."},{"warning":7,"why":"Invented."}]}
            ```""",
            """{"fixes":[{"warnings":[1],"old":"    let x = 5;","new":"    let _x = 5;"}],"skipped":[]}""",
        )
        val bundle = fix(model)
        assertEquals("fn main() {\n    let _x = 5;\n}\n\nfn helper() {}\n", bundle.fixed)
        assertEquals(mapOf(2 to "Other files may call it."), bundle.messages)
        // Two prompts were sent, and the retry's prompt quotes the rejection text that EditApplier
        // gives for missing text.
        assertEquals(2, model.asked.size)
        assertTrue("The text it replaces is not in the file." in model.asked[1])
    }

    @Test
    fun `an edit still refused after the retry says why`() {
        // This answer has no "skipped" key and both tries name text absent from the file, so the
        // file stays as it was and warning 1's reason wraps the rejection text.
        val wrong = """{"fixes":[{"warnings":[1,2],"old":"let y","new":"let _y"}]}"""
        val bundle = fix(Scripted(wrong, wrong))
        assertEquals(request.text, bundle.fixed)
        assertEquals("Its fix could not be made in the file: the text it replaces is not in the file.", bundle.messages[1])
    }

    @Test
    fun `reset refuses when AI is off`() {
        // With no model, reset throws a CodedException coded AI_OFF; with a model it returns
        // without throwing.
        val error = assertFailsWith<CodedException> { AiFixWriter(AiProvider(null)).reset() }
        assertEquals("AI_OFF", error.errorCode())
        AiFixWriter(AiProvider(StandInChatModel())).reset()
    }
}
