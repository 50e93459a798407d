package app.welrerex.draft

/**
 * 복수 어르신 중 한 분의 세션 키. 간병인 한 명이 여러 어르신을 돌보면, 초안·중도 초안·이름은 어르신마다
 * 따로 살아야 한다.
 *
 * 키는 `"$room|$elderId"` 형태의 한 문자열이다. 어르신 ID를 이어 붙이는 곳은 여기뿐이고, 키에
 * 대한 유일한 쿼리(어느 어르신 건지)도 여기서 답한다 — 호출부가 문자열을 쪼개다가 실수할 틈을
 * 없애려는 것이다. room 은 트림하고, 비면 센티널 `-` 로 채운다.
 */
object ElderKey {
    /** 이 방·어르신의 키. */
    fun of(room: String, elderId: String): String = "${room.trim().ifEmpty { "-" }}|${elderId.trim()}"

    /**
     * 키가 어느 어르신 것인지. 첫 구분자 뒤가 전부 ID 다. 구분자가 없으면 키 그대로를 돌려준다.
     */
    fun elderId(key: String): String = key.substringAfter("|")
}
