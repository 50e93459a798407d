/*
 * Parses a roles JSON document once, at construction, into role, institution, app-role and
 * writer-pick data, then answers lookups from those lists. Properties initialize in declaration
 * order, and appRoles calls itemsFile, which reads roles, so roles must stay above appRoles.
 * Missing required keys such as default_role or roles make getValue throw, while institutions,
 * app_roles, writer and profile fall back to empty.
 */
package app.welrerex.draft

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * roles JSON을 해석해 역할, 기관, 작성자 선택지를 제공한다.
 */
class Roles(rolesJson: String) {
    private val root: JsonObject = Json.parseToJsonElement(rolesJson).jsonObject

    data class Role(
        val key: String,
        val label: String,
        val itemsFile: String?,
        val kind: String,
    )

    data class Institution(
        val key: String,
        val label: String,
        val roles: List<String>,
        val roleLabels: Map<String, String>,
    )

    val defaultRole: String = root.getValue("default_role").jsonPrimitive.content

    val roles: List<Role> = root.getValue("roles").jsonArray.map {
        val o = it.jsonObject
        Role(
            key = o.getValue("key").jsonPrimitive.content,
            label = o.getValue("label").jsonPrimitive.content,
            itemsFile = o["items_file"]?.jsonPrimitive?.contentOrNull,
            kind = o.getValue("kind").jsonPrimitive.content,
        )
    }

    /**
     * With no institutions key this list is empty, so rolesFor returns an empty list and label
     * falls back to the global role label.
     */
    val institutions: List<Institution> = (root["institutions"]?.jsonArray ?: emptyList()).map {
        val o = it.jsonObject
        Institution(
            key = o.getValue("key").jsonPrimitive.content,
            label = o.getValue("label").jsonPrimitive.content,
            roles = o.getValue("roles").jsonArray.map { r -> r.jsonPrimitive.content },
            roleLabels = (o["role_labels"]?.jsonObject ?: JsonObject(emptyMap()))
                .mapValues { kv -> kv.value.jsonPrimitive.content },
        )
    }

    /** 앱에서 쓰는 역할 집합. app_roles 키가 없으면 journal 중 items_file 있는 것. */
    val appRoles: List<String> = run {
        val declared = root["app_roles"]?.jsonArray?.map { it.jsonPrimitive.content }
        // The elvis applies to the whole filter chain, so an explicit but empty app_roles array
        // stays empty and does not fall back to journal roles.
        val base = declared ?: roles
            .filter { it.kind == "journal" && it.itemsFile != null }
            .map { it.key }
        // items_file을 찾을 수 없는 역할은 제외한다.
        base.filter { itemsFile(it) != null }
    }

    /**
     * Role, who, family and friend come from writer, but age and sex come from profile.
     */
    val writer: WriterBook = run {
        val w = root["writer"]?.jsonObject
        val prof = root["profile"]?.jsonObject
        WriterBook(
            w?.get("role")?.jsonPrimitive?.contentOrNull,
            picks(w, "who"),
            picks(w, "family"),
            picks(prof, "age"),
            picks(prof, "sex"),
            picks(w, "friend"),
        )
    }

    fun getJournalRoles(): List<String> =
        roles.filter { it.kind == "journal" && it.itemsFile != null }.map { it.key }

    fun rolesFor(institution: String): List<String> =
        institutions.firstOrNull { it.key == institution }?.roles ?: emptyList()

    /**
     * An institution-specific label wins; for example role_labels {"x": "X2"} gives "X2" for role
     * x. Otherwise first() throws NoSuchElementException if no role has that key.
     */
    fun label(role: String, institution: String? = null): String =
        institutions.firstOrNull { it.key == institution }?.roleLabels?.get(role)
            ?: roles.first { it.key == role }.label

    /**
     * Only journal-kind roles count, so a role of another kind returns null even when it has
     * items_file.
     */
    fun itemsFile(role: String): String? =
        roles.firstOrNull { it.key == role && it.kind == "journal" }?.itemsFile

    /** 저장된 역할이 없거나 앱 역할에 없으면 재선택이 필요하다. */
    fun needsRepick(saved: String?): Boolean = saved == null || saved !in appRoles

    /**
     * A null role is checked through defaultRole's items file.
     */
    fun isChoice(role: String?): Boolean = itemsFile(role ?: defaultRole) == CHOICE_FILE

    private fun picks(o: JsonObject?, name: String): List<WriterPick> =
        (o?.get(name)?.jsonArray ?: emptyList()).mapNotNull {
            val p = it.jsonObject
            val key = p["key"]?.jsonPrimitive?.contentOrNull
            val label = p["label"]?.jsonPrimitive?.contentOrNull
            // Entries lacking key or label, or with a key not matching WriterRules.KEY, are
            // dropped rather than failing the parse.
            if (key == null || label == null || !WriterRules.KEY.matches(key)) null
            else WriterPick(key, label)
        }

    companion object {
        const val CHOICE_FILE = "items.ko.json"
        const val CLIENT = "client"
    }
}
