/*
 * Bridges the web login's return URI into MainActivity; it shows nothing and lives for a single
 * onCreate.
 */
package app.welrerex

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * 웹 로그인 창이 돌아오는 주소(`{base}/app/login-done?code=…`)를 받아
 * [MainActivity]에 [MainActivity.ACTION_LOGIN_RETURN]으로 넘기고 닫힌다.
 */
class LoginReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CLEAR_TOP with SINGLE_TOP delivers it to an existing MainActivity through onNewIntent
        // instead of stacking another.
        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction(MainActivity.ACTION_LOGIN_RETURN)
                .putExtra(MainActivity.EXTRA_RETURN_URL, intent.dataString)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        finish()
    }
}
