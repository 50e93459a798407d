// Stands in for the Kakao SDK's com.kakao.sdk.auth.model.OAuthToken (not served here): only accessToken.
package com.kakao.sdk.auth.model

class OAuthToken(val accessToken: String)
