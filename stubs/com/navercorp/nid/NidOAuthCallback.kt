// Stands in for the Naver login SDK's com.navercorp.nid.oauth.util.NidOAuthCallback (not served here).
package com.navercorp.nid.oauth.util

interface NidOAuthCallback {
    fun onSuccess()
    fun onFailure(httpStatus: String, message: String)
}
