package app.sweep

/** Thrown with a status code and its message. */
class StatusException(val statusCode: Int, override val message: String) : RuntimeException(message)
