package app.welrerex.record

import app.welrerex.draft.Typo

/**
 * 돌봄 현장 어휘 후정정 — 자주 잘못 알아듣는 낱말을 정규식 규칙으로 바로잡는다.
 * 기본 규칙은 builtIn, use 로 바꿔 끼울 수 있다(컴파일 안 되는 규칙은 버림).
 */
object CareWords {
    class Fix(val re: Regex, val to: String, val memo: Boolean, val unsure: Boolean)

    private val builtIn: List<Typo> = listOf(
        Typo("(?:최조|최종|채조|체좀|채좀)(\\s*\\d+\\s*분)", "체조$1"),
        Typo("기저이", "기저귀"),
        Typo("(?:기적이|기저기|기저구|귀저귀|기적기|기저이)(?=\\s*(?:교체|갈|바꾸|바꿔|\\d+\\s*회|한\\s*번|두\\s*번|세\\s*번|없))", "기저귀"),
        Typo("점심\\s*판(\\s*드)", "점심 반$1"),
    )

    /**
     * Volatile so other threads see a table swapped in by use.
     */
    @Volatile
    private var table: List<Fix> = compile(builtIn)

    /**
     * Rules whose pattern fails to compile are silently dropped.
     */
    fun compile(typos: List<Typo>): List<Fix> = typos.mapNotNull {
        runCatching { Fix(Regex(it.from), it.to, it.memo, it.unsure) }.getOrNull()
    }

    fun use(typos: List<Typo>) {
        val next = compile(typos)
        // An empty or fully invalid list keeps the current rules instead of clearing them.
        if (next.isNotEmpty()) table = next
    }

    // memo 규칙만 차례로 적용한다.
    fun fix(text: String): String = table.filter { it.memo }.fold(text) { acc, f -> f.re.replace(acc, f.to) }

    // 모든 규칙을 차례로 적용한다. unsure 규칙이 글을 바꿨으면 두 번째 값이 true.
    fun fixAll(text: String, fixes: List<Fix> = table): Pair<String, Boolean> {
        var t = text; var unsure = false
        // Rules run in order, each on the previous output. For example, "최종 10분" becomes "체조 10분".
        for (f in fixes) { val n = f.re.replace(t, f.to); if (n != t && f.unsure) unsure = true; t = n }
        return t to unsure
    }

    // 비교용 정규화: 글자와 숫자만 남긴다.
    fun key(text: String) = text.filter { it.isLetterOrDigit() }
}
