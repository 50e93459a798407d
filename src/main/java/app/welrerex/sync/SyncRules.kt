package app.welrerex.sync

import app.welrerex.data.MemoEntity
import app.welrerex.net.MemoDto
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 동기화 의사결정의 순수 규칙.
 * 클라이언트 버전 = 마지막으로 본 서버 버전. 새 메모는 1. dirty 는 진실로 간주되어
 * 동기화가 덮어쓰지 않는다. 해소는 '더 높은 버전이 이긴다'로 귀결되며,
 * 진 쪽은 버려지는 게 아니라 서버 current 튜플로 따라잡힌다.
 */
object SyncRules {

    const val MAX_PHOTOS = 3

    private val ISO_MILLIS: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** 새 메모의 다음 버전. 기존 없으면 1, 있으면 기존 버전 + 1. */
    fun nextVersion(existing: MemoEntity?): Int = (existing?.version ?: 0) + 1

    fun cleanTags(raw: List<String>): List<String> {
        // Trimming and de-duplication come before the limits, so [" a", "a", ""] becomes ["a"] and
        // counts as one tag.
        val t = raw.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        require(t.all { it.length <= 20 }) { "태그는 20자까지입니다" }
        require(t.size <= 5) { "태그는 5개까지입니다" }
        return t
    }

    /** UTC 기준 밀리초 단위 ISO-8601 문자열. */
    fun isoMillis(t: Instant): String = ISO_MILLIS.format(t)

    /** 수락 응답을 반영. 더 새 본문이 진행 중(version > sent)이면 로컬을 그대로 둔다. */
    fun afterAccepted(local: MemoEntity, server: MemoDto): MemoEntity {
        // A local version above the acknowledged one means an edit followed this send, so that
        // edit is not overwritten.
        val stillUnsent = local.version > server.version
        return if (stillUnsent) {
            local
        } else {
            local.copy(
                fileKey = server.photoKeys.firstOrNull(),
                localPhoto = null,   // 서버의 photoKeys 가 진실
                version = server.version,
                updatedAt = server.updatedAt,
                dirty = false,
                lastError = null,
                fileKeys = server.photoKeys,
                localPhotos = emptyList(),
            )
        }
    }

    /**
     * 409 — 서버 내용으로 따라잡는다. conflictNote 는 보내기 전 로컬 본문과
     * 서버 본문이 다를 때만 붙는다.
     */
    fun afterConflict(local: MemoEntity?, server: MemoDto): MemoEntity {
        val followed = fromServer(server)
        // Only body is compared; differing tags or pin alone add no note.
        return followed.copy(
            lastError = if (local != null && local.body != server.body)
                "다른 곳에서 먼저 고쳐서 그 내용으로 바꿨습니다" else null,
        )
    }

    fun fromServer(s: MemoDto) = MemoEntity(
        id = s.id, body = s.body, fileKey = s.photoKeys.firstOrNull(), localPhoto = null,
        version = s.version, deleted = s.deleted, updatedAt = s.updatedAt, dirty = false,
        pinned = s.pinned, tags = s.tags,
        fileKeys = s.photoKeys,
    )

    /**
     * pull 결과 한 건을 로컬과 합친다 (서버가 진실이되 dirty 는 보존).
     * 반환 null = 로컬 유지.
     */
    fun mergePulled(local: MemoEntity?, server: MemoDto): MemoEntity? =
        when {
            local == null -> fromServer(server)
            local.dirty -> null                   // 미동기화 로컬 편집 유지
            // Equal versions also take the server copy; local is not dirty here, so no edit is
            // lost.
            server.version >= local.version -> fromServer(server)
            else -> null                          // 로컬이 더 새 버전
        }
}
