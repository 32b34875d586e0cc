package com.altatix.codewriter

/** Who wrote a change to a file. */
enum class Author { ASSISTANT, USER }
