package app.welrerex.session

import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/** 세션을 [cipher]로 봉해 [prefs]의 한 칸에 둔다. */
class SessionStore(private val prefs: SharedPreferences, private val cipher: TokenCipher) {

    /** 없거나 열 수 없으면 null(로그아웃 상태). */
    fun load(): Session? = prefs.getString("s", null)?.let {
        runCatching { Json.decodeFromString(Session.serializer(), cipher.decrypt(it)) }.getOrNull()
    }

    fun save(s: Session) {
        prefs.edit().putString("s", cipher.encrypt(Json.encodeToString(Session.serializer(), s))).apply()
    }

    fun clear() { prefs.edit().remove("s").apply() }
}
