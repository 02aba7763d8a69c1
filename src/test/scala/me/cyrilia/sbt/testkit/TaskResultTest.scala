/*
 * Unit tests of TaskResult and TaskResults that need no sbt server: log filtering by level,
 * failure messages from getOrThrow, duplicate task names, and an empty result set.
 */
package me.cyrilia.sbt.testkit

import org.junit.Assert.*
import org.junit.Test

class TaskResultTest {

  /**
   * Both error lines differ only in case, and the expected messages below contain only "[error]
   * boom", so the match is case-sensitive.
   */
  private val failed = TaskResult("b", Seq("[error] boom", "[info] fine", "[ERROR] loud"), Left(new RuntimeException))

  @Test def logsByLevelMatchesOnlyTheLiteralTag(): Unit = {
    val result = TaskResult("a", Seq("[error] x", "error y", "at [error] z", "[errors] w"), Right(""))
    // The bracketed tag may appear anywhere in the line, but "error y" and "[errors] w" do not
    // match.
    assertEquals(Seq("[error] x", "at [error] z"), result.logsByLevel("error"))
  }

  @Test def getOrThrowNamesTheTaskAndItsErrorLogs(): Unit = {
    val ok = TaskResult("a", Nil, Right(""))
    assertSame(ok, ok.getOrThrow())
    val single = assertThrows(classOf[RuntimeException], () => failed.getOrThrow())
    assertEquals("Task 'b' failed.\nError logs:\n[error] boom", single.getMessage)
    val batch = assertThrows(classOf[RuntimeException], () => TaskResults(Seq(ok, failed)).getOrThrow())
    assertEquals("1 task(s) failed:\nb:\n  [error] boom", batch.getMessage)
  }

  @Test def repeatedTaskNameKeepsTheLaterResult(): Unit = {
    // For a repeated name, the later result wins.
    val results = TaskResults(Seq(failed, TaskResult("b", Nil, Right("later"))))
    assertEquals(Right("later"), results.get("b").output)
    assertThrows(classOf[NoSuchElementException], () => results.get("c"))
  }

  @Test def emptyResultsHaveAllSucceeded(): Unit = {
    assertTrue(TaskResults.empty.allSucceeded)
    assertSame(TaskResults.empty, TaskResults.empty.getOrThrow())
  }
}
