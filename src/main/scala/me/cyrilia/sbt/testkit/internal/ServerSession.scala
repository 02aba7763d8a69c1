/*
 * Talks JSON-RPC to an sbt server over the Unix domain socket or Windows named pipe named in sbt's
 * portfile. The caller waits with waitForPortfile until the file parses, then calls connect to
 * open the socket. The constructor starts a daemon reader thread that parses each Content-Length
 * framed message, numbers it, and files it as a response under its id or as a queued notification.
 * Callers write with sendJsonRpc and block in waitForResponseMsg or waitForNotificationMsg, which
 * share the session monitor with the reader. shutdown asks sbt to exit, closes the socket and
 * destroys the process if it lingers.
 */
package me.cyrilia.sbt.testkit.internal

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import scala.collection.mutable
import scala.concurrent.duration.*
import scala.util.Try
import org.scalasbt.ipcsocket.UnixDomainSocket
import org.scalasbt.ipcsocket.Win32NamedPipeSocket
import sjsonnew.BasicJsonProtocol.*
import sjsonnew.JsonReader
import sjsonnew.JsonWriter
import sjsonnew.shaded.scalajson.ast.unsafe.*
import sjsonnew.support.scalajson.unsafe.CompactPrinter
import sjsonnew.support.scalajson.unsafe.Converter
import sjsonnew.support.scalajson.unsafe.Parser

/** A JSON-RPC connection to a running sbt server.
  *
  * A reader thread takes every message off the socket: notifications queue up for
  * waitForNotificationMsg, responses wait for waitForResponseMsg under their id.
  */
private[testkit] final class ServerSession private (socket: Socket) {
  import ServerSession.*

  /**
   * Buffered because readLine pulls one byte at a time.
   */
  private val in = new BufferedInputStream(socket.getInputStream)
  /**
   * Writers lock on out rather than on the session, so a send never waits for the session monitor.
   * The two writes of one message stay together even when requests are sent concurrently.
   */
  private val out = socket.getOutputStream
  /**
   * Starts at 0, so the first id handed out is "1".
   */
  private val ids = new AtomicInteger(0)

  // Guarded by this. Each message read gets the next sequence number.
  private var sequence = 0L
  /**
   * Queue order is read order, so sequence numbers rise from head to tail.
   */
  private val notifications = mutable.Queue[(Long, NotificationMessage)]()
  /**
   * Keyed by the id as a string; a second response with the same id replaces the first.
   */
  private val responses = mutable.Map[String, (Long, ResponseMessage)]()
  // Once a consumer takes notifications, a response waits until those read before it are taken
  // and their consumer has come back for more, so its logs are complete.
  private var notificationsConsumed = false
  /**
   * Sequence number of the notification last handed to a consumer, or Long.MaxValue when none is
   * outstanding. For example, with notification 5 handed out and response 7 read, the response
   * waits until the consumer calls back in and inFlight resets.
   */
  private var inFlight = Long.MaxValue
  /**
   * Volatile because isRunning and the readLoop condition read it without holding the monitor.
   */
  @volatile private var running = true

  /**
   * Daemon, so a session that is never closed does not keep the JVM alive.
   */
  private val reader = new Thread(() => readLoop(), "sbt-testkit-session-reader")
  reader.setDaemon(true)
  reader.start()

  def isRunning: Boolean = running

  def nextId(): String = ids.incrementAndGet().toString

  /** Sends a request framed as `Content-Length: N\r\n\r\n{json}`. */
  def sendJsonRpc[A: JsonWriter](id: String, method: String, params: A): Either[Throwable, Unit] =
    // A params value that cannot be converted gives a Left before anything is written.
    Converter.toJson(params).toEither.flatMap { json =>
      val message = JObject(
        Array(
          JField("jsonrpc", JString("2.0")),
          JField("id", JString(id)),
          JField("method", JString(method)),
          JField("params", json)
        )
      )
      // The header counts UTF-8 bytes, not characters, to match readNBytes on the reading side.
      val body = CompactPrinter(message).getBytes(UTF_8)
      // A write to a closed socket becomes a Left instead of throwing.
      Try(out.synchronized {
        out.write(s"Content-Length: ${body.length}\r\n\r\n".getBytes(UTF_8))
        out.write(body)
        out.flush()
      }).toEither
    }

  def waitForResponseMsg(timeout: FiniteDuration, id: String): Either[Throwable, ResponseMessage] =
    synchronized {
      val deadline = timeout.fromNow
      // Re-evaluated on every wake-up. Until a consumer has taken notifications, any stored
      // response is ready; after that, the response must precede every queued notification and the
      // one in flight.
      def ready = responses.get(id).filter { case (seq, _) =>
        !notificationsConsumed || (notifications.headOption.forall(_._1 > seq) && inFlight > seq)
      }
      // wait releases the monitor so the reader can dispatch, and the loop rechecks the condition
      // after spurious or unrelated wake-ups.
      while (ready.isEmpty && running && deadline.hasTimeLeft()) waitUntil(deadline)
      // A response that became ready just as the deadline passed is still returned rather than
      // reported as a timeout.
      ready match {
        case Some((_, response)) =>
          // Removed so each response is delivered once; waiting again on the same id fails.
          responses.remove(id)
          Right(response)
        case None if !running => Left(new IOException(s"Connection to sbt closed before response $id"))
        case None             => Left(new TimeoutException(s"No response to request $id within $timeout"))
      }
    }

  /** The response's result read as A; an error response is a Left with its message. */
  def waitForResultInResponseMsg[A: JsonReader](timeout: FiniteDuration, id: String): Either[Throwable, A] =
    // A missing result is read as JNull, so a reader that accepts null can still succeed.
    waitForResponseMsg(timeout, id)
      .flatMap(succeeded)
      .flatMap(response => Converter.fromJson[A](response.result.getOrElse(JNull)).toEither)

  /** The next notification that matches; those that do not are dropped. */
  def waitForNotificationMsg(
      timeout: FiniteDuration,
      predicate: NotificationMessage => Boolean
  ): Option[NotificationMessage] = synchronized {
    // From now on, responses respect notification order. Resetting inFlight marks the previously
    // handed-out notification as finished, and notifyAll wakes response waiters to recheck.
    notificationsConsumed = true
    inFlight = Long.MaxValue
    notifyAll()
    val deadline = timeout.fromNow
    var found = Option.empty[NotificationMessage]
    // Keeps draining queued notifications even after close or the deadline. It stops on a match,
    // or when the queue is empty and the session is closed or out of time.
    while (found.isEmpty && (notifications.nonEmpty || (running && deadline.hasTimeLeft()))) {
      if (notifications.isEmpty) waitUntil(deadline)
      else {
        val (seq, notification) = notifications.dequeue()
        // Each dequeue changes the queue head, which may make a waiting response ready.
        notifyAll()
        if (predicate(notification)) {
          // Holds back responses read after this notification until the consumer returns for more.
          inFlight = seq
          found = Some(notification)
        }
      }
    }
    found
  }

  /** The LSP initialize request; throws when it fails or times out. */
  def initialize(timeout: FiniteDuration, subscribeToAll: Boolean): Unit = {
    val id = nextId()
    // Serialises as {"initializationOptions":{"subscribeToAll":true}} when the flag is set.
    val params = Map("initializationOptions" -> Map("subscribeToAll" -> subscribeToAll))
    sendJsonRpc(id, "initialize", params)
      .flatMap(_ => waitForResponseMsg(timeout, id))
      .flatMap(succeeded)
      .fold(ex => throw new IOException(s"sbt server initialize failed: ${ex.getMessage}", ex), _ => ())
  }

  /** Asks sbt to shut down and closes the connection; the future completes once sbt is gone. */
  def shutdown(isAlive: () => Boolean, destroy: () => Unit): CompletableFuture[Void] =
    // Runs on the common pool. The shutdown request goes out only while connected, and its result
    // is ignored.
    CompletableFuture.runAsync { () =>
      if (running) sendJsonRpc(nextId(), "sbt/exec", Map("commandLine" -> "shutdown"))
      // Allows sbt up to 30 s to exit on its own. After close, destroy and a second 30 s wait are
      // used only if the process is still alive.
      awaitExit(isAlive, ShutdownTimeout)
      close()
      if (isAlive()) {
        destroy()
        awaitExit(isAlive, ShutdownTimeout)
      }
    }

  private def succeeded(response: ResponseMessage): Either[Throwable, ResponseMessage] =
    // Any error, even one with an empty message, turns the response into a Left.
    response.error.map(error => new RuntimeException(error.message)).toLeft(response)

  private def waitUntil(deadline: Deadline): Unit =
    // The floor of 1 ms matters because wait(0) would block with no timeout once timeLeft rounds
    // down to zero.
    wait(deadline.timeLeft.toMillis.max(1))

  /**
   * Closing the socket also unblocks the reader thread if it is stuck in read. notifyAll lets
   * every waiter see running == false.
   */
  private def close(): Unit = synchronized {
    running = false
    Try(socket.close())
    notifyAll()
  }

  /**
   * Any exception, including EOF, a closed socket or one unparseable message, ends the loop
   * quietly. finally then marks the session closed.
   */
  private def readLoop(): Unit =
    try {
      while (running) {
        val json = Parser.parseFromString(readMessage()).get
        // The counter increment and the dispatch happen under the waiters' lock, so sequence order
        // and queue order always agree.
        synchronized {
          sequence += 1
          dispatch(sequence, json)
          notifyAll()
        }
      }
    } catch { case _: Exception => () }
    finally close()

  private def dispatch(seq: Long, json: JValue): Unit = {
    val fields = json match {
      case JObject(fs) => fs.map(f => f.field -> f.value).toMap
      case _           => Map.empty[String, JValue]
    }
    // A message with an id and no method is a response. Anything carrying a method, server
    // requests included, is queued as a notification, and everything else is dropped.
    fields.get("id").filter(_ => !fields.contains("method")) match {
      case Some(id) =>
        val error = fields.get("error").map {
          // Uses the error object's message field, or "" when it has none; a non-object error is
          // kept as its compact JSON text.
          case JObject(fs) => ErrorMessage(fs.collectFirst { case JField("message", JString(m)) => m }.getOrElse(""))
          case other       => ErrorMessage(CompactPrinter(other))
        }
        // A numeric id 3 prints as "3", so it matches the string ids that nextId produces.
        val key = id match {
          case JString(s) => s
          case other      => CompactPrinter(other)
        }
        responses(key) = (seq, ResponseMessage(fields.get("result"), error))
      case None if fields.contains("method") =>
        notifications.enqueue(seq -> NotificationMessage(fields.get("params")))
      case None => ()
    }
  }

  /** Reads one framed message: headers up to a blank line, then Content-Length bytes. */
  private def readMessage(): String = {
    var length = -1
    var line = readLine()
    while (line.nonEmpty) {
      // For "Content-Length: 42", span gives "Content-Length" and ": 42", and drop(1).trim leaves
      // "42". Other headers are skipped, and a non-numeric length throws, ending the reader.
      val (name, value) = line.span(_ != ':')
      if (name.trim.equalsIgnoreCase("Content-Length")) length = value.drop(1).trim.toInt
      line = readLine()
    }
    if (length < 0) throw new IOException("Message without Content-Length")
    // readNBytes returns fewer bytes if the stream ends first.
    new String(in.readNBytes(length), UTF_8)
  }

  private def readLine(): String = {
    val bytes = new ByteArrayOutputStream()
    var b = in.read()
    // Every \r is dropped, not only a trailing one; the blank line ending the headers comes back
    // as "".
    while (b != '\n') {
      if (b < 0) throw new EOFException("sbt server closed the connection")
      if (b != '\r') bytes.write(b)
      b = in.read()
    }
    bytes.toString(UTF_8)
  }
}

private[testkit] object ServerSession {

  final case class ErrorMessage(message: String)

  final case class ResponseMessage(result: Option[JValue], error: Option[ErrorMessage])

  final case class NotificationMessage(params: Option[JValue])

  /**
   * Used for each of shutdown's two waits.
   */
  private val ShutdownTimeout = 30.seconds
  /**
   * Milliseconds between liveness and portfile checks.
   */
  private val PollInterval = 100L

  /** Waits until sbt has written its portfile whole; fails at once when the sbt process has died. */
  def waitForPortfile(
      portfile: File,
      isAlive: () => Boolean,
      timeout: FiniteDuration,
      log: String => Unit
  ): Unit = {
    log(s"Waiting for portfile $portfile")
    val deadline = timeout.fromNow
    // The file must parse as JSON, so a half-written portfile is retried. Liveness is checked
    // before the deadline, so a dead sbt is reported as such rather than as a timeout.
    while (!(portfile.isFile && Parser.parseFromFile(portfile).isSuccess)) {
      if (!isAlive()) throw new IOException(s"sbt exited before writing its portfile $portfile")
      if (deadline.isOverdue())
        throw new TimeoutException(s"sbt did not write its portfile $portfile within $timeout")
      Thread.sleep(PollInterval)
    }
  }

  private def awaitExit(isAlive: () => Boolean, timeout: FiniteDuration): Unit = {
    val deadline = timeout.fromNow
    // Returns quietly on timeout; callers check isAlive themselves.
    while (isAlive() && deadline.hasTimeLeft()) Thread.sleep(PollInterval)
  }

  /** Connects to the uri in the portfile: `local:///path/sock` or, on Windows, `local:name`. */
  def connect(portfile: File): ServerSession = {
    // Throws if the portfile does not parse, which is why waitForPortfile comes first.
    val uri = Parser.parseFromFile(portfile).get match {
      case JObject(fields) => fields.collectFirst { case JField("uri", JString(u)) => u }
      case _               => None
    }
    val socket = uri match {
      case Some(u) if u.startsWith("local://") => new UnixDomainSocket(u.stripPrefix("local://"), true)
      // "local:abc" becomes the pipe name \\.\pipe\abc.
      case Some(u) if u.startsWith("local:")   => new Win32NamedPipeSocket(s"\\\\.\\pipe\\${u.stripPrefix("local:")}", true)
      case other => throw new IOException(s"Unsupported sbt server uri in $portfile: ${other.getOrElse("none")}")
    }
    new ServerSession(socket)
  }
}
