/*
 * Builds what the model is sent for one file: a fixed instruction text that sets the JSON answer
 * form, and a per-request message with the file's numbered lines, its numbered warnings and, when
 * given, the edits that could not be made. The warning numbers printed in the message are the ones
 * the answer's "warnings" and "warning" fields name.
 */
package app.sweep

import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.RefusedEdit

/** What the model is told: the file, the warnings in it, and how to answer. */
internal object FixPrompt {
    val prompt = """
        You fix compiler warnings in one source file. You are given the file, each line after its number and a tab, and the warnings its compiler reported in it.

        For each warning, change the code so the compiler no longer reports it, keeping what the program does:
        - Make the smallest change that removes the cause. Do not reformat, rename or tidy anything else, and change nothing no warning is about.
        - Do not silence a warning (an annotation, a comment or a setting that hides it) unless the code is right as it stands and hiding it is the usual answer in this language.
        - You can change this file only. Skip a warning whose fix needs another file changed (a parameter other files pass, a declaration elsewhere), or that you cannot fix without changing what the code does, and say why.

        Answer with one JSON object and nothing else:
        {"fixes":[{"warnings":[1,2],"old":"text exactly as it is in the file","new":"what replaces it"}],"skipped":[{"warning":3,"why":"one sentence"}]}

        - "old" is copied from the file character for character, without the line numbers and their tabs: whole lines with their indentation, and enough of them that the text is in the file exactly once. "new" is what those lines become; "" takes them out.
        - No two fixes share a line. Warnings fixed by the same lines go under one fix.
        - Every warning is under "fixes" or "skipped", once.
    """.trimIndent()

    /**
     * The file with its lines numbered, and the warnings in it. When [refused] is not empty, this
     * also lists the edits that could not be made and asks for their warnings again.
     */
    fun userMessage(request: FixRequest, refused: List<RefusedEdit>): String =
        buildString {
            append("File: ").append(request.path).append("\n\n")
            // Lines are numbered from 1, and a trailing newline adds an empty last line, so
            // "a\nb\n" prints as 1 a, 2 b, 3 and nothing.
            request.text.split("\n").forEachIndexed { i, line -> appendLine("${i + 1}\t$line") }
            appendLine("\nWarnings:")
            for (w in request.warnings) {
                append("${w.number}. line ${w.line}")
                w.column?.let { append(", column $it") }
                w.code?.let { append(" [$it]") }
                // Each further line of a multi-line message gets three spaces, so "x\ny" prints as
                // "x\n   y" and stays under its warning.
                appendLine(": ${w.message.trim().replace("\n", "\n   ")}")
            }
            // The list is empty on a first request, so this section only appears when edits are
            // asked for again.
            if (refused.isNotEmpty()) {
                appendLine("\nYour first answer had fixes that could not be made in the file. Answer again for their warnings only, in the same JSON form:")
                for (edit in refused) {
                    appendLine("- warnings ${edit.edit.warnings.joinToString(", ")}: ${edit.why} Its \"old\" was:")
                    // Trailing newlines are dropped first so that no blank indented line trails
                    // the quoted text.
                    appendLine(edit.edit.old.trimEnd('\n').prependIndent("    "))
                }
            }
        }
}
