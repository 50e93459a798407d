package app.welrerex.listen

private suspend fun micButtonTask() {
    // With no controller set, this does nothing.
    Listener.controller?.micButton()
}
