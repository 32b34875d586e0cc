package app.sweep

/** Thrown with a [code] a caller can tell apart, and a message a person can read. */
class CodedException(private val code: String, message: String) : RuntimeException(message) {
    /** The code this failure was thrown with, such as `AI_OFF`. */
    fun errorCode(): String = code
}
