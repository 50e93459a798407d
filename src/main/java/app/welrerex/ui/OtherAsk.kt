package app.welrerex.ui

/** 기타 입력칸을 여는 요청. */
class OtherAsk(val item: String, val value: String, val text: String, val set: (String) -> Unit)
