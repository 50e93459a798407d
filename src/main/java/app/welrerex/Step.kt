/*
 * Sealed set of navigation steps, so a when over Step can be exhaustive; objects are screens
 * without arguments, while data classes carry what their screen needs.
 */
package app.welrerex

import app.welrerex.draft.Draft
import app.welrerex.draft.SetupStage
import app.welrerex.record.ElderItem
import app.welrerex.record.ReviewItem

// 應用的導覽步驟；帶 back 的步驟記著返回時要回到哪一步
sealed interface Step {
    data object Role : Step
    data object Invite : Step
    data class Room(val askInitial: Boolean = false) : Step
    data class Elders(val items: List<ElderItem>, val reviews: List<ReviewItem> = emptyList()) : Step
    data class Journal(val visitId: String, val draft: Draft) : Step
    data class Visit(val visitId: String) : Step
    /**
     * With visitId and back left null, a Setup step carries no visit and no step to return to.
     */
    data class Setup(val stage: SetupStage, val first: Boolean, val visitId: String? = null, val back: Step? = null) : Step
    data class Wake(val back: Step, val first: Boolean = false) : Step
    /**
     * back is typed as Journal, so a Confirm can only return to a Journal step, or to none.
     */
    data class Confirm(val visitId: String, val back: Journal? = null) : Step
    data class Consent(val needs: List<String>) : Step
    data class Licenses(val back: Step) : Step
    data object Ended : Step
    data object Survey : Step
    data object Update : Step
}
