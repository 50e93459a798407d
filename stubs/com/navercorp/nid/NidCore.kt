// Stands in for the Naver login SDK's core types that src/main/java/com/navercorp/.../usecase/Login.kt uses
// (com.navercorp.nid.core.*, not served here): only the members Login.kt reads.
package com.navercorp.nid.core.data.errorcode

enum class NidOAuthErrorCode(val code: String, val description: String) {
    CLIENT_USER_CANCEL("user_cancel", "사용자 취소"),
}
