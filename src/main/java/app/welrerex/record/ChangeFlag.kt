/*
 * Lists change flags, each with the string it is written as on the wire.
 */
package app.welrerex.record

enum class ChangeFlag(val wire: String) {
    NONE("none"),
    YES("yes"),
    CHECK("check"),
    BETTER("better"),
    WORSE("worse"),
    OTHER("other");
}
