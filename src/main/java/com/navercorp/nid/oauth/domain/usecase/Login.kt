/*
 * Exchanges a login's authorization code for tokens and refreshes the access token through the
 * repository, recording each outcome there. invoke first stores the incoming code, state and
 * error, then requests a token and stores either the result or an error. refreshToken sends the
 * stored refresh token; on success it stores the new access token and its expiry in epoch seconds.
 * Both methods return a Token built from the response.
 */
package com.navercorp.nid.oauth.domain.usecase

import com.navercorp.nid.core.data.errorcode.NidOAuthErrorCode
import com.navercorp.nid.core.util.NidDeviceUtil
import com.navercorp.nid.oauth.domain.repository.OAuthRepository
import com.navercorp.nid.oauth.domain.vo.LoginInfo
import com.navercorp.nid.oauth.domain.vo.NidOAuth
import com.navercorp.nid.oauth.domain.vo.Token

internal class Login(
    private val oauthRepository: OAuthRepository,
) {

    suspend operator fun invoke(loginInfo: LoginInfo): Token {
        // Any missing client id, secret, code or state becomes an empty string, so the request is
        // still sent.
        val clientId = oauthRepository.clientId ?: ""

        val clientSecret = oauthRepository.clientSecret ?: ""
        val oauthCode = loginInfo.oauthCode ?: ""
        val oauthState = loginInfo.oauthState ?: ""
        val locale: String = NidDeviceUtil.getLocale()

        // Runs before the request, so the repository holds this login's code, state and incoming
        // error even if the request throws.
        saveLoginInfo(loginInfo = loginInfo)

        val oauthResult: NidOAuth = oauthRepository.requestAccessToken(
            clientId = clientId,
            clientSecret = clientSecret,
            oauthState = oauthState,
            oauthCode = oauthCode,
            locale = locale,
        )

        val errorCode: NidOAuthErrorCode = when {
            // Checked before success, so an interrupted response is reported as user cancel even
            // if its success flag is also set.
            oauthResult.isOAuthInterrupted -> {
                val userCancel = NidOAuthErrorCode.CLIENT_USER_CANCEL

                oauthRepository.saveLastErrorInfo(
                    errorCode = userCancel.code,
                    errorDesc = userCancel.description,
                )

                userCancel
            }

            oauthResult.isOAuthSuccess -> {
                oauthRepository.saveOAuthResult(
                    oauthResult = oauthResult,
                )
                // On success, the response's own error value is passed through unchanged.
                oauthResult.error
            }

            else -> {
                oauthRepository.saveLastErrorInfo(
                    errorCode = oauthResult.error.code,
                    errorDesc = oauthResult.errorDescription,
                )
                oauthResult.error
            }
        }
        // The description comes from the chosen error code, not from the server's
        // errorDescription, unlike in refreshToken.
        return Token(
            accessToken = oauthResult.accessToken,
            refreshToken = oauthResult.refreshToken,
            error = errorCode,
            errorDescription = errorCode.description,
        )
    }

    private suspend fun saveLoginInfo(loginInfo: LoginInfo) {
        oauthRepository.saveOAuthCode(code = loginInfo.oauthCode)
        oauthRepository.saveOAuthState(state = loginInfo.oauthState)
        oauthRepository.saveLastErrorInfo(
            errorCode = loginInfo.errorCode,
            errorDesc = loginInfo.errorDesc,
        )
    }

    suspend fun refreshToken(): Token {
        val clientId = oauthRepository.clientId ?: ""
        val clientSecret = oauthRepository.clientSecret ?: ""
        val refreshToken = oauthRepository.refreshToken ?: ""
        val locale: String = NidDeviceUtil.getLocale()

        val oauthResult: NidOAuth = oauthRepository.requestRefreshToken(
            clientId = clientId,
            clientSecret = clientSecret,
            refreshToken = refreshToken,
            locale = locale,
        )

        when (oauthResult.isOAuthSuccess) {
            false -> {
                oauthRepository.saveLastErrorInfo(
                    errorCode = oauthResult.error.code,
                    errorDesc = oauthResult.errorDescription,
                )
            }

            true -> {
                // Only the access token and its expiry are stored; the refresh token in the
                // response is not saved.
                oauthRepository.saveAccessToken(oauthResult.accessToken)

                // Integer division drops the milliseconds. For example, 1,700,000,000,500 ms gives
                // 1,700,000,000, and with expiresIn 3600 the result is 1,700,003,600.
                val expireAt = (System.currentTimeMillis() / MILLISECONDS_PER_SECOND) +
                    oauthResult.expiresIn
                oauthRepository.saveAccessTokenExpiresAt(expiresAt = expireAt)
            }
        }

        return Token(
            accessToken = oauthResult.accessToken,
            refreshToken = oauthResult.refreshToken,
            error = oauthResult.error,
            errorDescription = oauthResult.errorDescription,
        )
    }

    companion object {
        private const val MILLISECONDS_PER_SECOND = 1000
    }
}
