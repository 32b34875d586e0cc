package app.sweep

/** Thrown when a file can't be read, or has changed since it was read. */
class ReadFailure(message: String) : Exception(message)
