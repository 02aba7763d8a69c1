/*
 * Starts an sbt server as a child process, talks to it over a JSON-RPC session, and offers task
 * runs, setting queries and shutdown on top of it. start picks a launch command, forks it in the
 * build directory, waits for the portfile, then connects and initializes before it builds a
 * runner. Each runner owns a daemon thread that feeds server notifications into a shared log
 * capture. run and get clear that capture before each request, so a result carries the lines
 * gathered since that request began. close stops the drainer, shuts the session and process down,
 * and can delete the build directory.
 */
package me.cyrilia.sbt.testkit.internal

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration.*
import scala.sys.process.Process
import scala.sys.process.ProcessLogger
import me.cyrilia.sbt.testkit.*
import sbt.internal.langserver.SbtExecParams
import sbt.internal.langserver.codec.JsonProtocol.given
import sbt.io.IO
import sbt.io.syntax.*
import sbt.protocol.*
import sbt.protocol.codec.JsonProtocol.given
import sjsonnew.shaded.scalajson.ast.unsafe.JField
import sjsonnew.shaded.scalajson.ast.unsafe.JObject
import sjsonnew.shaded.scalajson.ast.unsafe.JString
import sjsonnew.support.scalajson.unsafe.CompactPrinter

/** Fork-based implementation of SbtRunner. Launches sbt server as a separate
  * process and communicates via JSON-RPC protocol.
  */
private[testkit] class ForkedRunner private (
    val id: String,
    val baseDirectory: File,
    val session: ServerSession,
    config: SbtRunnerConfig,
    process: Process,
    deleteOnClose: Boolean
) extends SbtRunner {

  /**
   * Written by the drainer thread and read or cleared by run and get, so it only ever holds lines
   * since the most recent clear.
   */
  private val logCapture = new LogCapture()

  // Drains server notifications into the log capture until the runner is
  // closed or the session stops.
  private val notificationDrainerRunning = new AtomicBoolean(true)
  private val notificationDrainer = new Thread(
    "sbt-testkit-notification-drainer-" + id
  ) {
    setDaemon(true)
    override def run(): Unit = {
      // The loop ends once close clears the flag or the session stops; each wait lasts at most one
      // second, which bounds how late the thread notices the flag.
      while (notificationDrainerRunning.get() && session.isRunning) {
        session
          .waitForNotificationMsg(
            1.second,
            _ => true // Consume all notifications
          )
          .foreach { msg =>
            // A params object with a string "message" field yields just that string, e.g.
            // {"type":3,"message":"compiling"} gives "compiling". Other objects or values are
            // printed as compact JSON, and missing params give an empty string, which is skipped.
            val text = msg.params match {
              case Some(obj: JObject) =>
                obj.value
                  .collectFirst { case JField("message", JString(s)) => s }
                  .getOrElse(CompactPrinter(obj))
              case Some(other) =>
                CompactPrinter(other)
              case None => ""
            }
            if (text.nonEmpty) {
              logCapture.addLine(text)
              if (config.debugLogging) {
                hostLog(text)
              }
            }
          }
      }
    }
  }
  // Started in the constructor, so notifications are captured from the moment the runner exists.
  notificationDrainer.start()

  /** Runs a task and waits for completion. Logs are captured. */
  override def run(task: String): TaskResult = {
    // Clearing comes first so the result's logs start with this request.
    logCapture.clear()

    val requestId = session.nextId()

    // A failed send skips the wait. Either failure falls through to the fold below, which still
    // returns a result with the logs captured so far.
    val result = for {
      _ <- session.sendJsonRpc(
        requestId,
        "sbt/exec",
        SbtExecParams(task)
      )
      response <- session.waitForResponseMsg(config.timeout, requestId)
    } yield {
      // A JSON-RPC error becomes a Left carrying the server's message; a missing result becomes an
      // empty string.
      val output = response.error match {
        case Some(err) =>
          Left(new RuntimeException(err.message))
        case None =>
          Right(response.result.map(CompactPrinter.apply).getOrElse(""))
      }

      TaskResult(task, logCapture.getLogs(), output)
    }

    result.fold(
      ex => TaskResult(task, logCapture.getLogs(), Left(ex)),
      identity
    )
  }

  /** Gets a setting value. */
  override def get(setting: String): TaskResult = {
    logCapture.clear()

    val requestId = session.nextId()

    val result = for {
      _ <- session.sendJsonRpc(
        requestId,
        "sbt/setting",
        SettingQuery(setting)
      )
      // The response body is decoded as SettingQuerySuccess, and its value is returned as compact
      // JSON.
      response <- session.waitForResultInResponseMsg[SettingQuerySuccess](
        config.timeout,
        requestId
      )
    } yield {
      val jsonStr = CompactPrinter(response.value)
      TaskResult(setting, logCapture.getLogs(), Right(jsonStr))
    }

    result.fold(
      ex => TaskResult(setting, logCapture.getLogs(), Left(ex)),
      identity
    )
  }

  /** Runs multiple tasks sequentially. */
  override def runBatch(tasks: String*): TaskResults = {
    val results = tasks.map(run)
    // Results are keyed by task name, so a task listed twice keeps only its last result.
    TaskResults(Map(results.map(r => r.taskName -> r)*))
  }

  /** Closes this runner and shuts down the sbt instance. */
  override def close(): Unit = {
    try {
      // The flag is cleared before the join, and the join gives up after two seconds even if the
      // thread is still waiting.
      notificationDrainerRunning.set(false)
      notificationDrainer.join(2000)
      hostLog("Shutting down sbt instance")
      session
        .shutdown(
          () => process.isAlive(),
          () => process.destroy()
        )
        .get()
    } finally {
      // Deletion runs in finally, so it happens even if shutdown throws; a failed delete is only
      // logged.
      if (deleteOnClose) {
        try {
          IO.delete(baseDirectory)
        } catch {
          case ex: Exception =>
            hostLog(
              s"Warning: Failed to delete build directory: ${ex.getMessage}"
            )
        }
      }
    }
  }

  private def hostLog(s: String): Unit = ForkedRunner.hostLog(id, s)

}

private[testkit] object ForkedRunner {

  private val StaticJvmSbtArgs =
    Seq("-Dsbt.banner=false", "-Djline.terminal=none")

  private val ServerArg = "--server"
  private val DetachStdioArg = "--detach-stdio"
  private val LaunchJarProperty = "sbt.launch.jar"
  private val PortfileTimeout = 1.minute

  /**
   * Shared by every runner in the JVM, giving ids "1", "2" and so on.
   */
  private val nextId = new AtomicInteger(1)

  /** Allocates a unique runner id (monotonic counter). */
  def allocateId(): String = nextId.getAndIncrement().toString

  /** Starts a new fork-based sbt instance. */
  def start(
      id: String,
      buildDir: File,
      config: SbtRunnerConfig,
      deleteOnClose: Boolean
  ): ForkedRunner = {
    hostLog(id, "Starting sbt instance")

    val sbtArgs = Seq(ServerArg) ++
      (if (config.detachStdio) Seq(DetachStdioArg) else Seq.empty)
    val jvmOptions = config.jvmOptions ++ StaticJvmSbtArgs
    // Precedence is an explicit launch mode in the config, then the sbt.launch.jar system
    // property, then an sbt executable found on PATH.
    val sbtLaunch = config.launchMode
      .orElse(
        Option(System.getProperty(LaunchJarProperty))
          .map(path => SbtLaunchMode.SbtLaunchJar(new File(path)))
      )
      .getOrElse(SbtLaunchMode.SbtExec(findSbtExecutable()))

    val process = sbtLaunch match {
      case SbtLaunchMode.SbtLaunchJar(jar) =>
        val command = Seq("java") ++
          jvmOptions ++ Seq("-jar", jar.getAbsolutePath) ++ sbtArgs
        forkProcess(id, command, buildDir)
      case SbtLaunchMode.SbtExec(exec) =>
        // The sbt script needs JVM options prefixed with -J, e.g. "-Xmx1g" becomes "-J-Xmx1g". The
        // jar branch passes them straight to java before -jar.
        val command = Seq(exec.getAbsolutePath) ++
          jvmOptions.map(opt => s"-J$opt") ++ sbtArgs
        forkProcess(id, command, buildDir)
    }

    try {
      // Wait for server to start and get portfile
      val portfile = buildDir / "project" / "target" / "active.json"
      ServerSession.waitForPortfile(
        portfile,
        () => process.isAlive(),
        PortfileTimeout,
        s => hostLog(id, s)
      )

      // Connect to the server
      val session = ServerSession.connect(portfile)

      // Initialize
      session.initialize(config.timeout, config.subscribeToAll)
      hostLog(id, "sbt instance initialized successfully")

      new ForkedRunner(
        id,
        buildDir,
        session,
        config,
        process,
        deleteOnClose
      )
    } catch {
      case ex: Throwable =>
        // A failed start stops the forked sbt, which also ends a connection already opened.
        process.destroy()
        throw ex
    }
  }

  private[testkit] def findSbtExecutable(): File = {
    val sbtCommand = if (isWindows) "sbt.bat" else "sbt"
    // An unset PATH is treated as empty. Directories are tried in PATH order, and the first sbt
    // file that exists and is executable wins.
    val pathDirs = Option(System.getenv("PATH"))
      .getOrElse("")
      .split(File.pathSeparator)
      .map(new File(_))

    pathDirs
      .flatMap { dir =>
        val sbtExec = new File(dir, sbtCommand)
        if (sbtExec.exists() && sbtExec.canExecute()) Some(sbtExec)
        else None
      }
      .headOption
      .getOrElse {
        throw new RuntimeException(
          s"sbt executable not found in PATH and system property '${LaunchJarProperty}' is not set.\n" +
            s"Either install sbt in PATH or set '${LaunchJarProperty}' to the path of sbt-launch.jar."
        )
      }
  }

  private def forkProcess(
      id: String,
      command: Seq[String],
      buildDir: File
  ): Process = {
    hostLog(id, s"- buildDir: $buildDir")
    hostLog(id, s"- command: ${command.mkString(" ")}")

    val logger = ProcessLogger(
      line => hostLog(id, line),
      line => hostLog(id, line)
    )

    // run returns without waiting for the process; both stdout and stderr lines go to hostLog.
    Process(command, buildDir).run(logger)
  }

  private def isWindows: Boolean =
    System.getProperty("os.name").toLowerCase.contains("windows")

  private[testkit] def hostLog(id: String, s: String): Unit =
    // The runner tag is wrapped in ANSI escapes that colour it cyan and then reset the colour.
    println(s"[\u001b[36msbt-runner:$id\u001b[0m] $s")

}
