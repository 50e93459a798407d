package app.welrerex.ops

import app.welrerex.net.AppConfigDto

/** 서버 설정과 현재 버전 코드를 비교해 업데이트 상태를 정한다. 설정이 없으면 Ok. */
object UpdateGate {

    fun decide(current: Int, cfg: AppConfigDto?): UpdateState = when {
        cfg == null -> UpdateState.Ok
        // Required is checked first. With min 6 and latest 8, version 5 is Required and 7 is
        // Suggested.
        current < cfg.minVersionCode -> UpdateState.Required(cfg.message, cfg.updateUrl)
        current < cfg.latestVersionCode -> UpdateState.Suggested(cfg.message, cfg.updateUrl)
        else -> UpdateState.Ok
    }
}
