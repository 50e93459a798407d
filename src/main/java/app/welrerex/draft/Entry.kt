package app.welrerex.draft

/** 초안의 한 줄 서술문. */
data class Entry(
    val id: String,
    val text: String,
    /** 항목의 시각. 없으면 null. */
    val hour: Int?,
    /** 음성 받아쓰기 항목 여부. */
    val voice: Boolean = false,
    /** 간병인이 직접 쓴 줄 여부. */
    val free: Boolean = false,
)
