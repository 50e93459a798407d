package app.welrerex.record

import kotlinx.serialization.Serializable

// 검토 항목(ReviewItem) 목록을 감싸는 직렬화 저장본.
@Serializable
data class ReviewList(val items: List<ReviewItem>)
