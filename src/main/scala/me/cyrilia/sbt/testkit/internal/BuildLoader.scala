package me.cyrilia.sbt.testkit.internal

import java.io.File
import scala.io.Source
import sbt.io.IO
import sbt.io.syntax._

/** Internal utilities for working with sbt projects in tests */
private[testkit] object BuildLoader {

  /** Create a temporary build structure with source files. Returns the root
    * directory of the temporary project.
    */
  def createTempBuild(
      id: String,
      sourceFiles: collection.Map[String, String]
  ): File = {
    val hex =
      String
        .format("%06x", java.util.concurrent.ThreadLocalRandom.current().nextInt() & 0xffffff)
    val temp = new File(System.getProperty("java.io.tmpdir"), s"sbt-runner-$id-$hex")
    temp.mkdirs()
    // The JVM removes a directory at exit only if it is empty by then, so the files written below
    // keep it in place.
    temp.deleteOnExit()

    writeFilesToDirectory(temp, sourceFiles)
    temp
  }

  /** Write files to directory, creating subdirectories as needed */
  def writeFilesToDirectory(
      directory: File,
      sourceFiles: collection.Map[String, String]
  ): Unit = {
    sourceFiles.foreach { case (relativePath, content) =>
      val file = directory / relativePath
      // Nested relative paths such as "project/build.properties" need their parent directory
      // created first.
      IO.createDirectory(file.getParentFile)
      IO.write(file, content)
    }
  }
}

/** Internal utilities for loading build resources */
private[testkit] object ResourceLoader {

  /** Load a single resource file as string */
  def loadResourceAsString(resourcePath: String): String = {
    val classLoader = getClass.getClassLoader
    val inputStream = classLoader.getResourceAsStream(resourcePath)
    if (inputStream == null) {
      throw new IllegalArgumentException(
        s"Resource not found on classpath: $resourcePath\n" +
          s"Make sure the resource exists in src/test/resources/$resourcePath"
      )
    }
    try {
      Source.fromInputStream(inputStream, "UTF-8").mkString
    } finally {
      inputStream.close()
    }
  }

  /** Load resource directory and return as file map. Supports loading from both
    * filesystem and JAR files.
    */
  def loadResourceDirectory(
      resourcePath: String,
      targetPrefix: String
  ): collection.Map[String, String] = {
    val classLoader = getClass.getClassLoader
    val resourceUrl = classLoader.getResource(resourcePath)

    if (resourceUrl == null) {
      throw new IllegalArgumentException(
        s"Resource directory not found on classpath: $resourcePath\n" +
          s"Make sure the directory exists in src/test/resources/$resourcePath"
      )
    }

    // Resources resolve to "file" URLs from a classes directory and to "jar" URLs when packaged.
    resourceUrl.getProtocol match {
      case "file" =>
        loadFromFilesystem(resourceUrl, resourcePath, targetPrefix)
      case "jar" =>
        loadFromJar(resourceUrl, resourcePath, targetPrefix)
      case protocol =>
        throw new IllegalArgumentException(
          s"Unsupported resource protocol: $protocol for resource: $resourcePath"
        )
    }
  }

  /** Load resources from filesystem directory */
  private def loadFromFilesystem(
      resourceUrl: java.net.URL,
      resourcePath: String,
      targetPrefix: String
  ): collection.Map[String, String] = {
    val sourceDir = new java.io.File(resourceUrl.toURI)
    if (!sourceDir.isDirectory) {
      throw new IllegalArgumentException(
        s"Not a directory: ${sourceDir.getAbsolutePath}"
      )
    }

    // Recursively collect all files
    def collectFiles(dir: java.io.File): List[java.io.File] = {
      // Each directory's own files come before the files of its subdirectories.
      val (dirs, files) = IO.listFiles(dir).partition(_.isDirectory)
      files.toList ++ dirs.flatMap(collectFiles)
    }

    collectFiles(sourceDir).map { file =>
      // Every collected file lies under sourceDir, so relativeTo always returns Some here.
      val relativePath = (file relativeTo sourceDir).get.getPath
      val targetPath =
        // A prefix of "." puts files at the target root without a leading "./".
        if (targetPrefix == ".") relativePath
        else s"$targetPrefix/$relativePath"
      val content = IO.read(file)
      targetPath -> content
    }.toMap
  }

  /** Load resources from JAR file */
  private def loadFromJar(
      resourceUrl: java.net.URL,
      resourcePath: String,
      targetPrefix: String
  ): collection.Map[String, String] = {
    import java.util.jar.JarFile
    import scala.collection.mutable

    // Extract JAR path from URL (format: jar:file:/path/to/jar.jar!/resource/path)
    // A jar URL path looks like "file:/x/a.jar!/res"; cutting at "!" leaves the jar's file URI,
    // whose path comes back with percent-escapes such as "%20" decoded.
    val jarPath = new java.net.URI(resourceUrl.getPath.substring(0, resourceUrl.getPath.indexOf("!"))).getPath
    val jarFile = new JarFile(jarPath)

    try {
      val entries = jarFile.entries()
      // The trailing slash stops "foo" from also matching entries under "foobar/".
      val resourcePathPrefix = if (resourcePath.endsWith("/")) resourcePath else s"$resourcePath/"
      val filesMap = mutable.Map[String, String]()

      while (entries.hasMoreElements) {
        val entry = entries.nextElement()
        val entryName = entry.getName

        // Check if this entry is within our resource path
        if (entryName.startsWith(resourcePathPrefix) && !entry.isDirectory) {
          val relativePath = entryName.substring(resourcePathPrefix.length)
          val targetPath =
            if (targetPrefix == ".") relativePath
            else s"$targetPrefix/$relativePath"

          // Each entry stream is closed even if reading or decoding fails.
          val inputStream = jarFile.getInputStream(entry)
          try {
            val content = Source.fromInputStream(inputStream, "UTF-8").mkString
            filesMap += (targetPath -> content)
          } finally {
            inputStream.close()
          }
        }
      }

      filesMap.toMap
    } finally {
      jarFile.close()
    }
  }
}
