/*
 * Prefers Play's immediate in-app update, and opens the URL with ACTION_VIEW only when that flow
 * did not start and a URL exists.
 */
package app.welrerex

import android.content.Intent
import android.net.Uri

import app.welrerex.ops.PlayUpdater

/** In-App Update のフローを起動する。起動できなければ url を開く */
internal suspend fun openUpdate(updater: PlayUpdater, activity: MainActivity, url: String?) {
  val started = updater.startImmediateIfAvailable(activity)
  if (!started && url != null) {
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }
}
