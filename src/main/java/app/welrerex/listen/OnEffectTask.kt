package app.welrerex.listen

private suspend fun onEffectTask() {
    // With no controller set, waiting never starts.
    Listener.controller?.startWaiting()
}
