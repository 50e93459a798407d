/*
 * Room row for one memo. The migrations add its list fields as TEXT columns defaulting to '[]'.
 */
package app.welrerex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * photoCount adds the two lists only, so two server keys and one staged path give 3. The single
 * fileKey and localPhoto fields are not counted.
 */
@Entity(tableName = "memos")
data class MemoEntity(@PrimaryKey val id: String, val body: String, val fileKey: String?,
                      val localPhoto: String?, val version: Int, val deleted: Boolean,
                      val updatedAt: String, val dirty: Boolean,
                      val lastError: String? = null,
                      val pinned: Boolean = false,
                      val tags: List<String> = emptyList(),
                      // 사진 여러 장 첨부.
                      // fileKey/localPhoto는 첫 장 미러(v2 호환). 단일이면 fileKeys==[fileKey].
                      val fileKeys: List<String> = emptyList(),
                      val localPhotos: List<String> = emptyList()) {
    /** 카드에 표시할 사진 총 장수(staging+서버). */
    val photoCount: Int
        get() = fileKeys.size + localPhotos.size
}
