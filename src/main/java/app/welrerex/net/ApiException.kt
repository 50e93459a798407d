/*
 * Error carrying a numeric status and a string code, both read by the retry rule.
 */
package app.welrerex.net

class ApiException(val status: Int, val code: String, message: String) : Exception(message)
