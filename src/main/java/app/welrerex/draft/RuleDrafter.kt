/*
 * Drafts rule text from free-text memos, driven by a JSON catalogue parsed once in the
 * constructor: sentence and clause regexes plus item definitions with keywords. draft splits each
 * memo into sentences, and keepParts drops clauses that contain banned phrases. Each remaining
 * part is filed under every item whose keywords it contains, or under the fallback item. Items
 * left empty either yield a question or are skipped. The other public methods expose catalogue
 * data such as labels, keys, human-only keys and editable fields.
 */
package app.welrerex.draft

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Banned phrases are matched as plain, case-sensitive substrings.
 */
class RuleDrafter(itemsJson: String, private val banned: List<String>) {

    private data class Def(
        val key: String,
        val label: String,
        val keywords: List<String>,
        val ask: String?,
        val fallback: Boolean,
        val humanOnly: Boolean = false,
        val fields: List<FieldDef> = emptyList(),
    )

    private val root = Json.parseToJsonElement(itemsJson).jsonObject
    /**
     * A missing "version" key throws, while a value that is not an integer gives 0.
     */
    private val version = root.getValue("version").jsonPrimitive.intOrNull ?: 0
    private val split = Regex(root.getValue("sentence_split").jsonPrimitive.content)
    /**
     * The default pattern "(?!)" never matches, so split returns the whole sentence. A sentence
     * containing a banned phrase is then dropped entirely, because its only part is filtered out.
     */
    private val clause = Regex(root["clause_split"]?.jsonPrimitive?.contentOrNull ?: "(?!)")
    private val defs = root.getValue("items").jsonArray.map { el ->
        val o = el.jsonObject
        Def(
            key = o.getValue("key").jsonPrimitive.content,
            label = o.getValue("label").jsonPrimitive.content,
            keywords = o.getValue("keywords").jsonArray.map { it.jsonPrimitive.content },
            ask = o["ask"]?.jsonPrimitive?.contentOrNull,
            fallback = o["fallback"]?.jsonPrimitive?.booleanOrNull ?: false,
            humanOnly = o["human_only"]?.jsonPrimitive?.booleanOrNull ?: false,
            fields = o["fields"]?.jsonArray?.map { f ->
                val fo = f.jsonObject
                FieldDef(
                    fo.getValue("key").jsonPrimitive.content,
                    fo.getValue("label").jsonPrimitive.content,
                    fo.getValue("min").jsonPrimitive.content.toDouble(),
                    fo.getValue("max").jsonPrimitive.content.toDouble(),
                    fo.getValue("step").jsonPrimitive.content.toDouble(),
                )
            } ?: emptyList(),
        )
    }

    /**
     * Strips judgement clauses. Returns the kept clause strings of
     * [sentence] and whether anything was cut.
     */
    fun keepParts(sentence: String): Pair<List<String>, Boolean> {
        // This is the fast path: when no banned phrase occurs, the sentence is kept whole and
        // reported as uncut.
        if (banned.none { sentence.contains(it) }) return listOf(sentence) to false
        // For example, with clause_split ", " and banned "sadly", the sentence "Open at 9, sadly
        // late" gives (["Open at 9"], true).
        val parts = clause.split(sentence).map { it.trim() }
            .filter { it.isNotEmpty() && banned.none { b -> it.contains(b) } }
        return parts to true
    }

    fun labels(): Map<String, String> = defs.associate { it.key to it.label }
    fun keys(): List<String> = defs.map { it.key }

    /** Keys of items that keyword matching skips. */
    fun humanOnly(): Set<String> = defs.filter { it.humanOnly }.map { it.key }.toSet()

    /** Item key → editable fields, for items that declare fields. */
    fun fields(): Map<String, List<FieldDef>> =
        defs.filter { it.fields.isNotEmpty() }.associate { it.key to it.fields }

    fun sentences(text: String): List<String> =
        split.split(text).map { it.trim() }.filter { it.isNotEmpty() }

    /** Each kept part goes to every item whose keywords it contains; unmatched parts go to the fallback item. */
    fun draft(memos: List<DraftMemo>): Draft {
        val text = defs.associate { it.key to mutableListOf<String>() }
        val refs = defs.associate { it.key to mutableListOf<String>() }
        val removed = mutableListOf<DraftRemoved>()
        // This throws NoSuchElementException when no item sets fallback. When several items do,
        // the first in catalogue order wins.
        val fallbackKey = defs.first { it.fallback }.key

        for (memo in memos) {
            for (sentence in sentences(memo.text)) {
                val (parts, cut) = keepParts(sentence)
                // Each memo gets at most one removal record, however many of its sentences were
                // cut.
                if (cut && removed.none { it.memo_id == memo.id }) {
                    removed.add(DraftRemoved(memo.id, "judgement"))
                }
                // A part already stored under an item is not added again, so repeated sentences
                // keep their first-seen order.
                for (part in parts) {
                    // One part can go to several items. Human-only items never receive text, so
                    // they can appear only through their ask.
                    val matched = defs.filter { !it.humanOnly && it.keywords.any { k -> part.contains(k) } }
                        .map { it.key }
                    (matched.ifEmpty { listOf(fallbackKey) }).forEach { key ->
                        if (!text.getValue(key).contains(part)) text.getValue(key).add(part)
                        if (!refs.getValue(key).contains(memo.id)) refs.getValue(key).add(memo.id)
                    }
                }
            }
        }

        val items = mutableListOf<DraftItem>()
        val missing = mutableListOf<String>()
        val asks = mutableListOf<DraftAsk>()
        for (d in defs) {
            val parts = text.getValue(d.key)
            if (parts.isNotEmpty()) {
                // Parts are joined with ". " and end with a period; for example, ["a", "b"]
                // becomes "a. b.".
                items.add(DraftItem(d.key, parts.joinToString(". ") + ".", refs.getValue(d.key).toList(), "rule"))
            } else if (d.ask != null) {
                // Items with no parts and no ask appear in neither items nor missing.
                missing.add(d.key)
                asks.add(DraftAsk(d.key, d.ask))
            }
        }
        // Items and asks follow catalogue order, not memo order.
        return Draft(items, missing, asks, removed, version)
    }
}
