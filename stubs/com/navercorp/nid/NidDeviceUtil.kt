// Stands in for the Naver login SDK's com.navercorp.nid.core.util.NidDeviceUtil (not served here): getLocale only.
package com.navercorp.nid.core.util

import java.util.Locale

object NidDeviceUtil {
    fun getLocale(): String = Locale.getDefault().toLanguageTag()
}
