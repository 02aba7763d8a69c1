/*
 * Builds a temporary sbt project holding one source file, then uses the runner to compile, read
 * root/name and run a batch of three tasks, printing each result. The runner is closed in finally,
 * so the last line shows whether closing removed the build directory.
 */
package example

import me.cyrilia.sbt.testkit.SbtRunner
import scala.concurrent.duration.*

/** Describes a small build, runs it in a real sbt server and prints what comes back. */
@main def Example(): Unit =
  val runner = SbtRunner
    .inTemp()
    .withBuildFile(
      """lazy val root = project.in(file("."))
        |  .settings(name := "demo", scalaVersion := "3.3.7")
        |""".stripMargin
    )
    .withSourceFile("src/main/scala/Hello.scala", "@main def hello(): Unit = println(\"hello\")\n")
    .withTimeout(5.minutes)
    .build()
  try
    val compiled = runner.run("compile")
    println(s"compile: ${compiled.output} (${compiled.logs.size} log lines)")
    println(s"root/name: ${runner.get("root/name").output}")
    runner.runBatch("clean", "compile", "nope").foreach(r => println(s"batch ${r.taskName}: ${r.output}"))
  finally runner.close()
  // This runs after close, and only asks whether the directory still exists.
  println(s"closed; build directory exists: ${runner.baseDirectory.exists()}")
