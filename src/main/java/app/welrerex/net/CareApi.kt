package app.welrerex.net

/**
 * 백엔드 HTTP API.
 */
interface CareApi {

    /** 서버가 내려 주는 앱 설정을 받는다. */
    suspend fun appConfig(): AppConfigDto

    /** provider 토큰을 세션으로 바꾼다. */
    suspend fun appLogin(provider: String, providerToken: String): SessionDto

    /** code 와 verifier 를 세션으로 바꾼다. */
    suspend fun appLoginExchange(provider: String, code: String, verifier: String): SessionDto

    /** 지금 로그인한 사용자. */
    suspend fun me(): UserDto

    /** 서버의 이 세션을 끝낸다. */
    suspend fun logout()

    /** 모든 세션을 끝내고, 끝낸 수를 돌려준다. */
    suspend fun logoutAll(): Int

    /** 계정을 삭제한다. */
    suspend fun deleteAccount(): DeletedDto

    /** 앱 오류를 보고하고, 받아들인 건수를 돌려준다. */
    suspend fun reportErrors(items: List<ClientErrorDto>): Int

    /** 이 기기의 푸시 토큰을 서버에 등록한다. */
    suspend fun registerPush(token: String)

    /** 이 기기의 푸시 토큰을 서버에서 지운다. */
    suspend fun unregisterPush(token: String)

    /** 바뀐 메모를 한 묶음으로 올려 동기화한다. */
    suspend fun sync(items: List<SyncItemDto>): SyncResultDto

    /** 메모 목록을 한 쪽씩 받는다. [cursor] 는 다음 쪽의 커서. */
    suspend fun listPage(cursor: String?): MemoPageDto

    /** 메모 한 건을 받는다. */
    suspend fun getMemo(id: String): MemoDto

    /** 파일을 올리고 그 정보를 돌려준다. */
    suspend fun upload(bytes: ByteArray, contentType: String): FileInfoDto
}
