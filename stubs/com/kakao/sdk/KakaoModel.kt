// Stands in for the Kakao SDK's model types (com.kakao.sdk.common.model.ClientError, ClientErrorCause),
// which are not served here. Only the members auth/KakaoLoginProvider.kt reads.
package com.kakao.sdk.common.model

class ClientError(val reason: ClientErrorCause, msg: String = reason.name) : Exception(msg)

enum class ClientErrorCause { Cancelled }
