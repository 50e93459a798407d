package app.welrerex.draft

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 판단이 들어간 문장을 거르는 차단어.
 * 검사는 문장 단위예요.
 */
object BannedJudgement {
    /**
     * parse needs a top-level "words" array. hasJudgement matches plain substrings, so a word
     * inside a longer word counts.
     */
    const val ASSET = "draft-rules/banned-judgement.ko.json"

    /** json 의 "words" 배열 → 단어 목록. */
    fun parse(json: String): List<String> =
        Json.parseToJsonElement(json)
            .jsonObject.getValue("words").jsonArray.map { it.jsonPrimitive.content }

    /** 차단어가 하나라도 들어 있는 문장인가. */
    fun hasJudgement(words: List<String>, text: String): Boolean =
        words.any { it in text }
}
