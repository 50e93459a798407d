package app.welrerex.recorder.core

/** 대기 모드에서 이름 한 번이 뜻하는 것: 첫 부름, 또는 창 안의 두 번째 부름(해제). */
enum class NameStep { FIRST, RELEASE }
