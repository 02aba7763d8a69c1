/*
 * JUnit tests that each start and stop their own sbt server. They cover process lifecycle and
 * directory deletion, resource-copied builds in a kept directory, a body run on each sbt version,
 * launching through a launcher jar or an executable script with JVM options, task timeouts, and
 * the reported launch failures. The launcher jar comes from the sbt.launch.jar system property,
 * which some tests clear while building so that only the launch means they pass explicitly are
 * available.
 */
package me.cyrilia.sbt.testkit

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Assume.assumeFalse
import org.junit.Test
import sbt.io.IO
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

/** The jobs that each need an sbt server of their own. */
class SbtLaunchTest {

  /**
   * Read when the class is constructed; without the property, new File(null) throws and no test
   * runs.
   */
  private val launchJar = new File(System.getProperty("sbt.launch.jar"))

  /**
   * Kept as an unbuilt builder that each test extends. flag echoes the testkit.flag system
   * property of sbt's JVM, which shows whether JVM options arrived. slow sleeps 15 s, longer than
   * the 5 s timeout used below.
   */
  private val optionsBuild = SbtRunner
    .inTemp()
    .withBuildFile(
      """import sjsonnew.BasicJsonProtocol._ // sbt serves a setting's value through its JsonWriter
        |lazy val flag = settingKey[String]("flag")
        |lazy val slow = taskKey[Unit]("slow")
        |lazy val root = project.in(file(".")).settings(
        |  flag := sys.props.getOrElse("testkit.flag", "unset"),
        |  slow := Thread.sleep(15000)
        |)
        |""".stripMargin
    )

  /**
   * Direct children of this JVM; the difference before and after build() gives the processes a
   * build started.
   */
  private def children(): Set[ProcessHandle] = ProcessHandle.current().children().iterator().asScala.toSet

  /**
   * Restores the property to launchJar even when body throws.
   */
  private def withoutLaunchJarProperty[A](body: => A): A = {
    System.clearProperty("sbt.launch.jar")
    try body
    finally System.setProperty("sbt.launch.jar", launchJar.getPath)
  }

  /**
   * Writes an executable temp script with a /bin/sh shebang, one line per argument.
   */
  private def script(lines: String*): File = {
    val file = Files.createTempFile("sbt", ".sh").toFile
    IO.write(file, lines.mkString("#!/bin/sh\n", "\n", "\n"))
    file.setExecutable(true)
    file
  }

  @Test def buildStartsSbtAndCloseEndsIt(): Unit = {
    val before = children()
    val runner = optionsBuild.build()
    val started = children() -- before
    // Closing must both stop every started process and delete the temporary directory.
    assertTrue(runner.baseDirectory.isDirectory && started.exists(_.isAlive))
    runner.close()
    assertFalse(runner.baseDirectory.exists() || started.exists(_.isAlive))
  }

  @Test def inDirectoryWritesResourcesAndKeepsTheDirectory(): Unit = {
    val dir = Files.createTempDirectory("testkit").toFile
    val runner = SbtRunner
      .inDirectory(dir)
      .withDirectoryFromResources("testbuild")
      .withSourceFileFromResources("Hello.scala", "src/main/scala/Hello.scala")
      .withDirectoryFromResources("META-INF", "meta") // a directory inside a jar
      .withDirectoryFromResources("packaged", "packaged") // inside a jar under a folder with a space
      .withDeleteOnClose(false)
      .build()
    try {
      // get returns the setting as JSON text, hence the quotes in "\"fromResources\"".
      assertEquals(Right("\"fromResources\""), runner.get("root/name").output)
      assertEquals("object Hello\n", IO.read(new File(dir, "src/main/scala/Hello.scala")))
      assertTrue(runner.checkFileContains("meta/MANIFEST.MF", "Manifest-Version"))
      assertEquals("from a jar\n", runner.readFile("packaged/notes.txt"))
    } finally runner.close()
    assertTrue(new File(dir, "build.sbt").isFile)
    IO.delete(dir)
  }

  @Test def forSbtVersionsRunsTheBodyOnEachVersion(): Unit = {
    val seen = collection.mutable.ArrayBuffer[(Either[Throwable, String], File)]()
    // Each version gets its own runner, and the later assertion shows every base directory is gone
    // afterwards.
    optionsBuild.forSbtVersions("1.11.7", "1.12.0") { runner =>
      seen += runner.get("root/sbtVersion").output -> runner.baseDirectory
    }
    assertEquals(Seq(Right("\"1.11.7\""), Right("\"1.12.0\"")), seen.map(_._1).toSeq)
    assertFalse(seen.exists(_._2.exists()))
  }

  @Test def launchJarPassesJvmOptionsAndTimeoutEndsATask(): Unit = {
    val runner = withoutLaunchJarProperty {
      optionsBuild.withSbtLaunchJar(launchJar).withJvmOptions("-Dtestkit.flag=jar").withTimeout(5.seconds).build()
    }
    try {
      assertEquals(Right("\"jar\""), runner.get("root/flag").output)
      // slow needs 15 s against a 5 s timeout, so the run ends as a Left holding a
      // TimeoutException.
      assertTrue(runner.run("slow").output.left.exists(_.isInstanceOf[java.util.concurrent.TimeoutException]))
    } finally runner.close()
  }

  @Test def sbtExecPassesJvmOptionsWithJ(): Unit = {
    // The script leaves a marker in its working directory, turns each -J argument into a JVM
    // option (-J-Dtestkit.flag=exec becomes -Dtestkit.flag=exec), and hands the rest to the
    // launcher jar.
    val exec = script(
      "touch launched-by-script",
      "opts=; args=",
      "for a in \"$@\"; do case \"$a\" in -J*) opts=\"$opts ${a#-J}\";; *) args=\"$args $a\";; esac; done",
      s"exec java $$opts -jar '${launchJar.getPath}' $$args"
    )
    val runner = optionsBuild.withSbtExec(exec).withJvmOptions("-Dtestkit.flag=exec").build()
    try {
      assertTrue(runner.fileExists("launched-by-script"))
      assertEquals(Right("\"exec\""), runner.get("root/flag").output)
    } finally runner.close()
  }

  @Test def launchFailuresAreReported(): Unit = {
    // The first assertion expects no launcher at all, so the test is skipped when an executable
    // named sbt is on PATH.
    assumeFalse(sys.env("PATH").split(File.pathSeparator).exists(new File(_, "sbt").canExecute))
    val missing = assertThrows(classOf[RuntimeException], () => withoutLaunchJarProperty(optionsBuild.build()))
    assertTrue(missing.getMessage.contains("sbt.launch.jar"))
    // A script that exits at once dies before any portfile appears.
    val died = assertThrows(classOf[Exception], () => optionsBuild.withSbtExec(script("exit 1")).build())
    assertTrue(died.getMessage.contains("sbt exited before writing its portfile"))
    val before = children()
    // This script writes a portfile that parses but names a socket that does not exist, then stays
    // alive. The start therefore fails at connect, and the check below expects that child to exit
    // within 10 s.
    val unreachable = script(
      "mkdir -p project/target",
      "echo '{\"uri\":\"local:///nowhere/sock\"}' > project/target/active.json",
      "exec sleep 600"
    )
    assertThrows(classOf[Exception], () => optionsBuild.withSbtExec(unreachable).build())
    (children() -- before).foreach(_.onExit().get(10, TimeUnit.SECONDS)) // the failed start stops sbt
  }
}
