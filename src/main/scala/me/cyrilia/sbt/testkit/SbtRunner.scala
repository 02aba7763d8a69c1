/*
 * Starts sbt against a build directory and gives tests a handle to run tasks, read settings and
 * edit files inside that directory. SbtRunnerBuilder gathers launch options and source files
 * without mutation. Its build() allocates an id, writes the files into the given directory or a
 * new temporary build, and then passes everything to ForkedRunner.start. The trait's file helpers
 * resolve each relative path against baseDirectory. Runners are AutoCloseable and should be closed
 * after use.
 */
package me.cyrilia.sbt.testkit

import me.cyrilia.sbt.testkit.internal.BuildLoader
import me.cyrilia.sbt.testkit.internal.ForkedRunner
import me.cyrilia.sbt.testkit.internal.ResourceLoader
import sbt.io.IO
import sbt.io.syntax.*

import java.io.File
import scala.concurrent.duration.*

/** Sbt launch mode. */
enum SbtLaunchMode:
  /** Use sbt script to launch sbt. */
  case SbtExec(file: File)

  /** Use sbt-launch.jar to launch sbt. */
  case SbtLaunchJar(file: File)

/**
 * Defaults are no explicit launch mode, no extra JVM options, a one-minute timeout, no debug
 * logging, detached stdio and subscribeToAll enabled; builder methods change single fields through
 * copy.
 */
private[testkit] final case class SbtRunnerConfig(
    launchMode: Option[SbtLaunchMode] = None,
    jvmOptions: Seq[String] = Seq.empty,
    timeout: FiniteDuration = 1.minute,
    debugLogging: Boolean = false,
    detachStdio: Boolean = true,
    subscribeToAll: Boolean = true
)

trait SbtRunner extends AutoCloseable:

  def id: String

  def baseDirectory: File

  def run(task: String): TaskResult

  def get(setting: String): TaskResult

  def runBatch(tasks: String*): TaskResults

  def reload(): TaskResult = run("reload").getOrThrow()

  /**
   * Creates missing parent directories first, so nested paths such as "project/plugins.sbt" can be
   * written directly.
   */
  def writeFile(relativePath: String, content: String): Unit =
    val file = baseDirectory / relativePath
    IO.createDirectory(file.getParentFile)
    IO.write(file, content)

  def readFile(relativePath: String): String =
    val file = baseDirectory / relativePath
    // Checks up front so the error names the absolute path that was looked up.
    if !file.exists() then throw new java.io.IOException(s"File not found: ${file.getAbsolutePath}")
    IO.read(file)

  def fileExists(relativePath: String): Boolean =
    (baseDirectory / relativePath).exists()

  override def close(): Unit

  def touch(relativePath: String): Unit =
    val file = baseDirectory / relativePath
    // An existing file only gets its modification time set to now, while a missing file is
    // created.
    if file.exists() then file.setLastModified(System.currentTimeMillis())
    else IO.touch(file)

  def delete(relativePath: String): Unit =
    val file = baseDirectory / relativePath
    IO.delete(file)

  def mkdir(relativePath: String): Unit =
    val dir = baseDirectory / relativePath
    IO.createDirectory(dir)

  def copyFile(sourcePath: String, destPath: String): Unit =
    val dest = baseDirectory / destPath
    IO.copyFile(baseDirectory / sourcePath, dest)
    // Gives the destination the current time as its modification time after the copy.
    dest.setLastModified(System.currentTimeMillis())

  def absent(relativePath: String): Boolean =
    !fileExists(relativePath)

  def checkFileContains(relativePath: String, expected: String): Boolean =
    // The && short-circuits, so a missing file yields false instead of the IOException from
    // readFile.
    fileExists(relativePath) && readFile(relativePath).contains(expected)

object SbtRunner:

  def inTemp(): SbtRunnerBuilder =
    new SbtRunnerBuilder(None)

  def inDirectory(directory: File): SbtRunnerBuilder =
    new SbtRunnerBuilder(Some(directory))

/**
 * Immutable: each with method returns a new builder, so one base builder can be reused for several
 * runners. A None baseDirectory means build() creates a temporary build.
 */
final class SbtRunnerBuilder private[testkit] (
    private val baseDirectory: Option[File],
    private val config: SbtRunnerConfig = SbtRunnerConfig(),
    private val sourceFiles: Map[String, String] = Map.empty,
    private val deleteOnClose: Boolean = true,
):

  private def copy(
      baseDirectory: Option[File] = baseDirectory,
      config: SbtRunnerConfig = config,
      sourceFiles: Map[String, String] = sourceFiles,
      deleteOnClose: Boolean = deleteOnClose
  ): SbtRunnerBuilder =
    new SbtRunnerBuilder(baseDirectory, config, sourceFiles, deleteOnClose)

  def withSbtExec(exec: File): SbtRunnerBuilder =
    copy(config = config.copy(launchMode = Some(SbtLaunchMode.SbtExec(exec))))

  def withSbtLaunchJar(jar: File): SbtRunnerBuilder =
    copy(config = config.copy(launchMode = Some(SbtLaunchMode.SbtLaunchJar(jar))))

  def withSubscribeToAll(subscribe: Boolean): SbtRunnerBuilder =
    copy(config = config.copy(subscribeToAll = subscribe))

  def withDeleteOnClose(delete: Boolean): SbtRunnerBuilder =
    copy(deleteOnClose = delete)

  def withJvmOptions(options: String*): SbtRunnerBuilder =
    copy(config = config.copy(jvmOptions = options))

  def withTimeout(timeout: FiniteDuration): SbtRunnerBuilder =
    copy(config = config.copy(timeout = timeout))

  def withDebugLogging(): SbtRunnerBuilder =
    copy(config = config.copy(debugLogging = true))

  def withAttachedStdio(): SbtRunnerBuilder =
    copy(config = config.copy(detachStdio = false))

  def withBuildFile(content: String): SbtRunnerBuilder =
    withSourceFile("build.sbt", content)

  def withBuildProperties(props: Map[String, String]): SbtRunnerBuilder =
    // Each pair becomes one key=value line, for example Map("a" -> "1", "b" -> "2") gives
    // "a=1\nb=2". Any earlier build.properties content is replaced.
    val content = props.map { case (k, v) => s"$k=$v" }.mkString("\n")
    withSourceFile("project/build.properties", content)

  def withSbtVersion(version: String): SbtRunnerBuilder =
    withBuildProperties(Map("sbt.version" -> version))

  def withSourceFile(relativePath: String, content: String): SbtRunnerBuilder =
    // A later call with the same path replaces the earlier content.
    copy(sourceFiles = sourceFiles + (relativePath -> content))

  def withSourceFileFromResources(
      resourcePath: String,
      targetPath: String
  ): SbtRunnerBuilder =
    val content = ResourceLoader.loadResourceAsString(resourcePath)
    copy(sourceFiles = sourceFiles + (targetPath -> content))

  def withDirectoryFromResources(
      resourcePath: String,
      targetPath: String = "."
  ): SbtRunnerBuilder =
    val filesMap = ResourceLoader.loadResourceDirectory(resourcePath, targetPath)
    // Entries loaded from resources override earlier files that have the same target path.
    copy(sourceFiles = sourceFiles ++ filesMap)

  def forSbtVersions(versions: String*)(body: SbtRunner => Unit): Unit =
    // Each version gets its own runner with that version written to build.properties. The runner
    // is closed even if body throws, but the exception stops the remaining versions.
    versions.foreach: version =>
      val runner = withSbtVersion(version).build()
      try body(runner)
      finally runner.close()

  def build(): SbtRunner =
    // The id is allocated first because the temporary build uses it. When a directory is given,
    // the files are written into it instead.
    val id = ForkedRunner.allocateId()
    val buildDir = baseDirectory match
      case Some(dir) =>
        BuildLoader.writeFilesToDirectory(dir, sourceFiles)
        dir
      case None =>
        BuildLoader.createTempBuild(id, sourceFiles)

    ForkedRunner.start(id, buildDir, config, deleteOnClose)
