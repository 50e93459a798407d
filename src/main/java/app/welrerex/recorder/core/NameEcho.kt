package app.welrerex.recorder.core

/** 받아쓴 글 앞에 따라 들어온 호출 이름을 떼어 낸다. */
object NameEcho {
    /** 앞머리의 [name](여러 번이어도)을 떼고 남은 글. 남는 게 없으면 null. */
    fun filter(raw: String, name: String): String? {
        var t = raw.trim()
        while (name.isNotBlank() && t.startsWith(name)) t = t.removePrefix(name).trimStart(' ', ',', '.', '!', '?')
        return t.trim().ifEmpty { null }
    }
}
