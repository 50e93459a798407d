package app.welrerex.record

/** Access to the live queues that kept work comes from and returns to. */
interface CarryPorts {
  fun unsent(): Unsent
  /**
   * Only called once the queued work has been kept.
   */
  fun clearQueues()
  fun clearFeedback()
  /** Usage telemetry is never carried; it is only cleared. */
  fun clearUsage()
  /** Owner the queued work still belongs to, if it is not the current one. */
  var prevOwner: String?
  fun putBack(b: KeptBundle)
}
