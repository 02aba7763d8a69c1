/*
 * JUnit tests sharing one sbt server, started in @BeforeClass and closed in @AfterClass. The build
 * has a root project that compiles and a broken project with a type error, which the run, get and
 * runBatch tests use as their success and failure cases. Because state is shared, changes made by
 * one test, such as the rewritten build.sbt or written files, remain for the tests that run after
 * it.
 */
package me.cyrilia.sbt.testkit

import java.io.File
import java.io.IOException
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import scala.concurrent.duration.*

/** The jobs that can share one sbt server: run, get, runBatch, reload and the file helpers. */
class SbtRunnerTest {
  import SbtRunnerTest.*

  @Test def runGivesTheOutputAndTheLogsSbtSent(): Unit = {
    // The logs include sbt's own line for the sbt/exec request, not only compiler output.
    val ok = runner.run("compile")
    assertTrue(ok.output.toString, ok.succeeded)
    assertTrue(ok.logsContain("Processing sbt/exec"))
    // broken's type error should show up both as a Left and in the collected logs.
    val failed = runner.run("broken/compile")
    assertTrue(failed.output.isLeft)
    assertTrue(failed.logs.mkString("\n"), failed.logsContain("type mismatch"))
    val thrown = assertThrows(classOf[RuntimeException], () => failed.getOrThrow())
    assertTrue(thrown.getMessage.startsWith("Task 'broken/compile' failed."))
  }

  @Test def getGivesTheSettingAsJson(): Unit = {
    assertEquals(Right("\"demo\""), runner.get("root/name").output)
    assertTrue(runner.get("root/nope").output.isLeft)
  }

  @Test def runBatchGivesOneResultATask(): Unit = {
    // successes and failures split the batch by task name, with one entry per task.
    val results = runner.runBatch("compile", "broken/compile")
    assertFalse(results.allSucceeded)
    assertEquals(Set("compile"), results.successes.results.keySet)
    assertEquals(Set("broken/compile"), results.failures.results.keySet)
    val thrown = assertThrows(classOf[RuntimeException], () => results.getOrThrow())
    assertTrue(thrown.getMessage.startsWith("1 task(s) failed:\nbroken/compile:"))
  }

  @Test def reloadPicksUpAChangedBuild(): Unit = {
    // The server sees the changed build.sbt only after reload.
    runner.writeFile("build.sbt", buildFile("2.0"))
    runner.reload()
    assertEquals(Right("\"2.0\""), runner.get("root/version").output)
  }

  @Test def fileHelpersWorkOnTheBuildDirectory(): Unit = {
    runner.writeFile("a/b/c.txt", "hello")
    assertEquals("hello", runner.readFile("a/b/c.txt"))
    assertThrows(classOf[IOException], () => runner.readFile("missing.txt"))
    assertTrue(runner.fileExists("a/b/c.txt") && runner.absent("missing.txt"))
    runner.touch("new.txt")
    assertEquals("", runner.readFile("new.txt"))
    // The modification time is set to 0, so a positive value after touch proves touch updated it
    // without changing the content.
    new File(runner.baseDirectory, "a/b/c.txt").setLastModified(0)
    runner.touch("a/b/c.txt")
    assertTrue(new File(runner.baseDirectory, "a/b/c.txt").lastModified > 0)
    assertEquals("hello", runner.readFile("a/b/c.txt"))
    runner.copyFile("a/b/c.txt", "d/copy.txt")
    assertTrue(runner.checkFileContains("d/copy.txt", "ell"))
    // A missing file gives false here, while readFile throws for it.
    assertFalse(runner.checkFileContains("missing.txt", "ell"))
    runner.mkdir("e/f")
    assertTrue(new File(runner.baseDirectory, "e/f").isDirectory)
    runner.delete("a")
    assertTrue(runner.absent("a/b/c.txt"))
  }
}

object SbtRunnerTest {
  /**
   * The version parameter lets the reload test change the build; broken is declared bare and gets
   * its source from broken/src.
   */
  def buildFile(version: String): String =
    s"""lazy val root = project.in(file(".")).settings(name := "demo", version := "$version")
       |lazy val broken = project
       |""".stripMargin

  /**
   * Stays unset until start runs.
   */
  private var runner: SbtRunner = scala.compiletime.uninitialized

  @BeforeClass def start(): Unit =
    runner = SbtRunner
      .inTemp()
      .withBuildFile(buildFile("1.0"))
      .withSourceFile("src/main/scala/Hello.scala", "object Hello")
      .withSourceFile("broken/src/main/scala/Broken.scala", "object Broken { val x: Int = \"no\" }")
      .withTimeout(5.minutes)
      .build()

  @AfterClass def stop(): Unit = runner.close()
}
