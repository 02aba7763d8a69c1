package me.cyrilia.sbt.testkit

/** Result of a single sbt task execution.
  *
  * @param taskName
  *   the name of the task that was executed
  * @param logs
  *   all log lines captured during task execution (across all log levels)
  * @param output
  *   the task result (Right) or error (Left)
  */
final case class TaskResult(
    taskName: String,
    logs: Seq[String],
    output: Either[Throwable, String]
) {

  /** Returns true if this task completed successfully */
  val succeeded: Boolean = output.isRight

  /** Returns only log lines at the specified level */
  def logsByLevel(level: String): Seq[String] = {
    // The brackets are escaped so only a literal tag like "[error]" matches, anywhere in the line
    // and case-sensitively; the level itself is used as regex text.
    val levelPattern = s"\\[$level\\]".r
    logs.filter(line => levelPattern.findFirstIn(line).isDefined)
  }

  /** Returns true if any log line contains the given pattern */
  def logsContain(pattern: String): Boolean = logs.exists(_.contains(pattern))

  /** Asserts that the task succeeded, throws otherwise with detailed message */
  def getOrThrow(): TaskResult = {
    if (!succeeded) {
      // Only error-level log lines go into the message; the Throwable in output is not attached,
      // so with no such lines the section is blank.
      val errorLogs = logsByLevel("error").mkString("\n")
      throw new RuntimeException(
        s"Task '$taskName' failed.\nError logs:\n$errorLogs"
      )
    }
    this
  }
}

/** Results of multiple sbt tasks, indexed by task name.
  *
  * @param results
  *   map of task names to their results
  */
final case class TaskResults(results: Map[String, TaskResult]) {

  /** Get result of a specific task by name */
  def get(taskName: String): TaskResult = results.getOrElse(
    taskName,
    throw new NoSuchElementException(
      s"No result found for task '$taskName'. Available tasks: ${results.keys.mkString(", ")}"
    )
  )

  /** Check if all tasks satisfy a predicate */
  def all(predicate: TaskResult => Boolean): Boolean =
    // An empty map passes any predicate, so allSucceeded is true when there are no results.
    results.values.forall(predicate)

  /** Check if all tasks succeeded */
  def allSucceeded: Boolean = all(_.succeeded)

  /** Convert to sequence for iteration */
  def toSeq: Seq[TaskResult] = results.values.toSeq

  /** Iterate over all results */
  def foreach(f: TaskResult => Unit): Unit = results.values.foreach(f)

  /** Map over all results */
  def map[A](f: TaskResult => A): Seq[A] = results.values.map(f).toSeq

  /** Filter results by predicate */
  def filter(predicate: TaskResult => Boolean): TaskResults =
    TaskResults(results.filter { case (_, result) => predicate(result) })

  /** Get failed tasks only */
  def failures: TaskResults = filter(!_.succeeded)

  /** Get successful tasks only */
  def successes: TaskResults = filter(_.succeeded)

  /** Assert all succeeded, throw with detailed message if any failed */
  def getOrThrow(): TaskResults = {
    val failed = failures
    if (failed.results.nonEmpty) {
      // Failures are listed in map iteration order, not execution order.
      val failureDetails = failed.results
        .map { case (name, result) =>
          s"$name:\n  ${result.logsByLevel("error").mkString("\n  ")}"
        }
        .mkString("\n")
      throw new RuntimeException(
        s"${failed.results.size} task(s) failed:\n$failureDetails"
      )
    }
    this
  }
}

object TaskResults {

  /** Create TaskResults from a sequence of TaskResult objects */
  def apply(results: Seq[TaskResult]): TaskResults =
    // Duplicate task names collapse to one entry, and the later result in the sequence replaces
    // the earlier one.
    TaskResults(Map(results.map(r => r.taskName -> r)*))

  /** Empty TaskResults */
  val empty: TaskResults = TaskResults(Map.empty)

}
