package app.welrerex.draft

/**
 * "기타"가 직접 쓸 입력창을 여는 순간의 맥락.
 *
 * 대상 항목, 행, 고른 값, 단계, 선택을 마쳤는지(`chose`)를 한 묶음으로 들고 다닌다.
 */
data class OtherTarget(
    val item: String,
    val row: String?,
    val picked: Picked,
    val step: Int,
    val chose: Boolean,
)
