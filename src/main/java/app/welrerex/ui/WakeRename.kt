package app.welrerex.ui

import app.welrerex.recorder.core.WakeName

/**
 * Uyandırma adı değiştirilirken sorulup sorulmayacağına karar verir.
 */
object WakeRename {

    /**
     * Ada dokununca sorma diyaloğu açılsın mı?
     *
     * @param enrolled Şu an kayıtta kaç örnek var
     * @param newName Az önce girilen ad
     */
    fun needsAsk(enrolled: Int, newName: String): Boolean {
        if (enrolled <= 0) return false                      // kayıt yok, sorulacak bir şey yok
        // With samples recorded, an invalid name still returns false, so the dialog opens only for
        // names passing the check.
        return WakeName.check(newName).ok                    // geçerli bir ad
    }
}
