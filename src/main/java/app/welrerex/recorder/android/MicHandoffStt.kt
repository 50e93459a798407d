package app.welrerex.recorder.android

/**
 * Log tag of 15 characters, within the 23-character limit older Android releases enforce.
 */
private const val TAG = "WelrerexHandoff"
