package app.welrerex

// Erases the caregiver data.
private suspend fun wipeCaregiverNow(graph: Graph) = graph.wipeCaregiver()
