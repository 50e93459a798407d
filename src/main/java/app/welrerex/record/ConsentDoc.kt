/*
 * Holds one compile-time string constant, VERSION, which code reads as ConsentDoc.VERSION without
 * creating an instance.
 */
package app.welrerex.record

object ConsentDoc {
    const val VERSION = "2026-11-v3"
}
