package app.welrerex.record

/**
 * 듣기를 켜기 전에 막아야 할 이유.
 *
 * - [NEED_ENROLL]: 등록 수가 최소치에 못 미친다.
 * - [NO_RECOGNIZER]: 음성 인식기를 쓸 수 없다.
 * - [NO_NOTIFICATION]: 알림 권한이 없거나 알림이 꺼져 있다.
 * - [NEED_CONFIRM]: 아직 확인을 받지 않았다.
 *
 * Declaration order is not priority; ListenGate.check fixes that order.
 */
enum class ListenBlock {
    NEED_ENROLL,
    NO_RECOGNIZER,
    NO_NOTIFICATION,
    NEED_CONFIRM,
}
