package app.welrerex.data

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Room 타입 변환기 — 태그 목록(List<String>)을 JSON TEXT로 저장하고 읽는다.
@ProvidedTypeConverter
class Converters {
    private val listSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    @TypeConverter
    fun tagsToText(v: List<String>): String = Json.encodeToString(listSerializer, v)

    @TypeConverter
    fun textToTags(v: String): List<String> = runCatching { Json.decodeFromString(listSerializer, v) }
        .getOrElse { emptyList() } // 손상된 행 저장 하나가 조회 전체를 터뜨리지 않게 — 빈 태그로 대체.
}
