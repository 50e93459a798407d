package app.welrerex.record

/** Whether the app may run, or the test is over, or an update is required. */
enum class Gate { OK, TEST_ENDED, UPDATE_REQUIRED }
