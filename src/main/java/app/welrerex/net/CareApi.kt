package app.welrerex.net

/**
 * 后端 HTTP 接口。
 */
interface CareApi {

    /** 拉取服务端下发配置。 */
    suspend fun appConfig(): AppConfigDto

    /** 用 provider 令牌换会话。 */
    suspend fun appLogin(provider: String, providerToken: String): SessionDto

    /** 票据兑换会话（code + verifier）。 */
    suspend fun appLoginExchange(provider: String, code: String, verifier: String): SessionDto

    /** 当前用户。 */
    suspend fun me(): UserDto

    /** 清除服务端会话。 */
    suspend fun logout()

    /** 登出全部会话，返回数量。 */
    suspend fun logoutAll(): Int

    /** 注销账户。 */
    suspend fun deleteAccount(): DeletedDto

    /** 上报客户端错误；返回接收条数。 */
    suspend fun reportErrors(items: List<ClientErrorDto>): Int

    /** 把设备推送 token 登记到服务端。 */
    suspend fun registerPush(token: String)

    /** 从服务端反注册该设备推送 token。 */
    suspend fun unregisterPush(token: String)

    /** 增量同步：上推变更批。 */
    suspend fun sync(items: List<SyncItemDto>): SyncResultDto

    /** 分页拉取列表，[cursor] 为分页游标。 */
    suspend fun listPage(cursor: String?): MemoPageDto

    /** 取单条。 */
    suspend fun getMemo(id: String): MemoDto

    /** 文件上传；返回文件信息。 */
    suspend fun upload(bytes: ByteArray, contentType: String): FileInfoDto
}
