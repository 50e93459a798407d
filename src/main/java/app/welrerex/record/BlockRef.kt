package app.welrerex.record

/**
 * Turns a block's kind, name and value into its ButtonIds reference.
 */
object BlockRef {

    fun of(ids: ButtonIds, kind: String?, name: String?, value: String?): String? {
        // No reference without kind and name; value alone may be null.
        if (kind == null || name == null) return null
        return ids.of(kind, UsageLog.cleanName(name), value)
    }
}
