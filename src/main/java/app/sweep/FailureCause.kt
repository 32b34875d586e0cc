package app.sweep

/** Thrown when a build cannot start, with a [message] a person can act on. */
class FailureCause(message: String) : Exception(message)
