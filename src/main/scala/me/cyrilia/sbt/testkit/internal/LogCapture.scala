package me.cyrilia.sbt.testkit.internal

import scala.collection.mutable.ArrayBuffer

/** Internal class for capturing log lines.
  *
  * Buffers log lines for later retrieval and inspection. The notification drainer adds lines
  * while a request reads or clears them, so every access holds the lock.
  */
private[testkit] class LogCapture {
  private val buffer = ArrayBuffer[String]()

  /** Adds a log line to the capture buffer */
  def addLine(line: String): Unit = synchronized {
    // Empty lines are dropped, so size and getLogs count only non-empty lines.
    if (line.nonEmpty) {
      buffer += line
    }
  }

  /** Returns all captured log lines */
  def getLogs(): Seq[String] = synchronized(buffer.toSeq)

  /** Clears all captured log lines */
  def clear(): Unit = synchronized(buffer.clear())

  /** Returns the number of captured lines */
  def size: Int = synchronized(buffer.size)

  /** Checks if any line contains the given pattern */
  def contains(pattern: String): Boolean = synchronized {
    // This is a plain substring match, not a regex.
    buffer.exists(_.contains(pattern))
  }

  /** Returns lines matching the given predicate */
  def filter(predicate: String => Boolean): Seq[String] = synchronized {
    buffer.filter(predicate).toSeq
  }
}
