/*
 * Fetches the current ConsentStatus from the RecordFlow each time it is invoked.
 */
package app.welrerex

import app.welrerex.record.ConsentStatus
import app.welrerex.record.RecordFlow

internal class LoadConsent(private val flow: RecordFlow) {
    suspend operator fun invoke(): ConsentStatus = flow.consentStatus()
}
