/*
 * Enumerates four delivery outcomes; their declared order sets each ordinal.
 */
package app.welrerex.draft

enum class Delivery { DROPPED, MEMO, COMMAND, STOP }
