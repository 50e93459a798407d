package app.welrerex.sync

import java.io.File

/** 파일 확장자로 mime 을 정해 로컬 사진을 읽는 기본 리더. */
val filePhotoReader = PhotoReader { path ->
    val f = File(path)
    // Any other extension, including none, is sent as image/jpeg.
    val type = when (f.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
    f.readBytes() to type
}
