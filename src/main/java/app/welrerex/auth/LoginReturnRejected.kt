/*
 * Defines an exception that carries only a reason message.
 */
package app.welrerex.auth

class LoginReturnRejected(reason: String) : Exception(reason)
