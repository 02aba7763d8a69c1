// Stand-in for sbt's protocol classes, which the registry does not serve for Scala 3: only the
// members this library calls. The format writes the params of sbt/exec: {"commandLine":"compile"}.
package sbt.internal.langserver

import sjsonnew.BasicJsonProtocol.*
import sjsonnew.JsonFormat

final case class SbtExecParams(commandLine: String)

package codec {
  object JsonProtocol {
    given JsonFormat[SbtExecParams] =
      caseClass1(SbtExecParams.apply, (p: SbtExecParams) => Some(p.commandLine))("commandLine")
  }
}
