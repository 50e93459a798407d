/*
 * Holds a keyed hour range; `contains` is inclusive at both ends.
 */
package app.welrerex.draft

data class Band(val key: String, val from: Int, val to: Int) {
    operator fun contains(hour: Int) = hour in from..to
}
