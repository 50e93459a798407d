// Stands in for the LINE SDK's com.linecorp.linesdk types (com.linecorp.linesdk:linesdk, not served here): only
// the members auth/LineLoginProvider.kt reads.
package com.linecorp.linesdk

enum class Scope { PROFILE, OPENID_CONNECT }

enum class LineApiResponseCode { SUCCESS, CANCEL, INTERNAL_ERROR }

class LineAccessToken(val tokenString: String)

class LineCredential(val accessToken: LineAccessToken)
