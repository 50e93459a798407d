package app.welrerex.sync

import java.io.FileNotFoundException

/** 로컬 사진 파일 읽기 (안드로이드 의존을 인터페이스로 막는 이음새). */
fun interface PhotoReader {
    /**
     * Declared for Java callers; a missing file throws this from read.
     */
    @Throws(FileNotFoundException::class)
    fun read(path: String): Pair<ByteArray, String>   // (바이트, mime)
}
