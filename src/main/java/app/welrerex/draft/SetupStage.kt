package app.welrerex.draft

// Where in the setup run we are.
enum class SetupStage { WAKE, WORK, ELDER, WHO, PROFILE, GUARDIAN }
