package app.welrerex.ops

import android.content.SharedPreferences
import android.os.Build
import app.welrerex.net.CareApi
import app.welrerex.net.ClientErrorDto
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * 앱 오류를 [dir]에 한 건당 JSON 파일 하나로 남기고, [flush]에서 서버로 보낸 뒤 지운다.
 * [prefs]는 이 형식에서 쓰지 않는다.
 */
class ErrorReporter(private val dir: File, prefs: SharedPreferences, private val version: String) {

    /** 잡히지 않은 오류를 남긴 뒤 원래 처리기에 넘긴다. */
    fun install() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { record(e) }
            prev?.uncaughtException(t, e)
        }
    }

    fun record(e: Throwable) {
        val dto = ClientErrorDto(
            kind = e.javaClass.name, stack = e.stackTrace.map { it.toString() }, appVersion = version,
            os = "Android ${Build.VERSION.RELEASE}", device = Build.MODEL, at = Instant.now().toString(),
        )
        dir.mkdirs()
        File(dir, "${System.currentTimeMillis()}-${UUID.randomUUID()}.json")
            .writeText(Json.encodeToString(ClientErrorDto.serializer(), dto))
    }

    /** 남긴 오류를 보내고, 보낸 파일만 지운다. 보내기가 실패하면 그대로 둔다. */
    suspend fun flush(api: CareApi) {
        val files = dir.listFiles()?.sorted().orEmpty()
        if (files.isEmpty()) return
        api.reportErrors(files.mapNotNull { f ->
            runCatching { Json.decodeFromString(ClientErrorDto.serializer(), f.readText()) }.getOrNull()
        })
        files.forEach { it.delete() }
    }
}
