/*
 * Two serializable visit phases, stored in each VisitSnapshot's state field.
 */
package app.welrerex.recorder.core

import kotlinx.serialization.Serializable

@Serializable
enum class VisitState { RECORDING, FINAL_REVIEW }
