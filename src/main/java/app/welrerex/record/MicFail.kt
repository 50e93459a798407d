package app.welrerex.record

/**
 * 마이크/인식 실패 종류
 *
 * UNSUPPORTED is a device limit; OPEN and READ are microphone failures.
 */
enum class MicFail {
  UNSUPPORTED,  // 이 기기 인식 불가
  OPEN,         // 마이크를 열지 못함
  READ,         // 마이크 읽기 실패
  ;
}
