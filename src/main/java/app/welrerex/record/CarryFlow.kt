package app.welrerex.record

/**
 * Moves unsent work between the live queues and the carryover shelf:
 * reset keeps or drops it, enter (sign-in) settles the previous
 * owner's shelves and restores this owner's work, and
 * beforeConsent / afterConsent / forget keep, restore or discard it
 * around consent changes.
 */
class CarryFlow(
  private val carry: Carryover,
  private val p: CarryPorts,
  private val now: () -> Long = { System.currentTimeMillis() },
) {
  /** True while the queues still belong to a previous owner. */
  val stuck: Boolean get() = p.prevOwner != null

  /**
   * Runs the reset: tries to keep the unsent work, then stamps the
   * shelves and wipes. [wipe] is told whether the work was kept.
   */
  fun reset(owner: String?, wipe: (keeping: Boolean) -> Unit): Boolean {
    // A previous owner other than this one means the queued work is
    // not this owner's, so it is kept unlabelled.
    val prev = p.prevOwner
    val label = if (prev == null || prev == Carryover.ownerKey(owner)) owner else null
    return ResetOrder.run(
      false,
      {},
      p::unsent,
      { left -> carry.keep(label, left) },
      { keeping ->
        if (keeping) {
          // Kept work is off the queues, so nobody owns them now; otherwise the queues stay,
          // stamped with the label's owner key for enter to settle.
          p.clearQueues()
          p.prevOwner = null
        } else p.prevOwner = Carryover.ownerKey(label)
        wipe(keeping)
      },
    )
  }

  /**
   * Sign-in. First settles the previous owner's shelves: keeps them and
   * clears the queues, or leaves them in place when they can't be kept.
   * Then restores this owner's kept work, if any.
   */
  fun enter(owner: String?): Entered {
    val me = Carryover.ownerKey(owner)
    var mine = false
    val prev = p.prevOwner
    if (prev != null) {
      // "?" marks shelves that belong to nobody; they are kept unlabelled.
      if (carry.keep(if (prev != "?") prev else null, p.unsent())) {
        p.clearQueues()
        p.prevOwner = null
      } else {
        // Queues owned by someone else, or by nobody, can't be kept yet; sign-in stops here and
        // the stamp stays for a later try.
        if (prev != me || me == "?") return Entered(stuck = true)
        // The queues are this owner's own work; they stay where they are.
        p.prevOwner = null
        // Skips the feedback step below, since that feedback already belongs to this owner.
        mine = true
      }
    }
    if (!mine) {
      val u = p.unsent()
      // Only the pending feedback is kept here; usage is dropped.
      val left = Unsent(feedback = u.feedback, feedbackAt = u.feedbackAt)
      if (left.size > 0 && !carry.keep(null, left)) {
        // Stamps the queues as nobody's so the next enter retries keeping them.
        p.prevOwner = "?"
        return Entered(stuck = true)
      }
      p.clearFeedback()
      p.clearUsage()
    }
    val b = carry.take(owner) ?: return Entered()
    p.putBack(b)
    // Clamped so a clock set back gives 0; for example, at 1000 and now 4000 gives 3000.
    return Entered(b.size, (now() - b.at).coerceAtLeast(0))
  }

  /**
   * Keeps the owner's unsent events before consent changes, then
   * clears usage. Returns false when they could not be kept; nothing
   * is cleared then.
   */
  fun beforeConsent(owner: String?): Boolean {
    val ev = p.unsent().events
    if (ev.isNotEmpty() && !carry.keep(owner, Unsent(events = ev)))
      return false
    p.clearUsage()
    return true
  }

  /** Puts the owner's kept work back into the queues; returns how much. */
  fun afterConsent(owner: String?): Int =
    carry.take(owner)?.also(p::putBack)?.size ?: 0

  /** Clears usage and drops the owner's kept work; returns how much was dropped. */
  fun forget(owner: String?): Int {
    p.clearUsage()
    // The taken bundle is thrown away; only its size is reported.
    return carry.take(owner)?.size ?: 0
  }

  data class Entered(val restored: Int = 0, val lateMs: Long = 0, val stuck: Boolean = false)

  companion object {
    /**
     * Takes the server's value only after entering, when nothing is
     * saved locally and the server has a non-blank value.
     */
    fun adopt(saved: String?, fromServer: String?, entered: Boolean): String? =
      if (entered && saved.isNullOrBlank() && !fromServer.isNullOrBlank()) fromServer else null
  }
}
