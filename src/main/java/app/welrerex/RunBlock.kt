package app.welrerex

// Runs [block].
private suspend fun runBlock(block: suspend () -> Unit) = block()
