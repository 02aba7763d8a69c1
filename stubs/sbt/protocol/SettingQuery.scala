// Stand-in for sbt's protocol classes, which the registry does not serve for Scala 3: only the
// members this library calls. The formats write and read the shapes of sbt/setting: the params
// {"setting":"root/name"} and the result {"value":"demo","contentType":"java.lang.String"}.
package sbt.protocol

import sjsonnew.BasicJsonProtocol.*
import sjsonnew.Builder
import sjsonnew.JsonFormat
import sjsonnew.Unbuilder
import sjsonnew.shaded.scalajson.ast.unsafe.*

final case class SettingQuery(setting: String)

/** @param value the setting's value, any JSON */
final case class SettingQuerySuccess(value: JValue, contentType: String)

package codec {
  object JsonProtocol {
    // sjson-new has no format for a raw JValue: it is written node by node and, with the
    // scalajson backend the library uses, read back as it is.
    private given JsonFormat[JValue] with {
      def write[J](value: JValue, builder: Builder[J]): Unit = value match {
        case JNull          => builder.writeNull()
        case JBoolean(b)    => builder.writeBoolean(b)
        case JNumber(n)     => builder.writeBigDecimal(BigDecimal(n))
        case JString(s)     => builder.writeString(s)
        case JArray(values) =>
          builder.beginArray()
          values.foreach(write(_, builder))
          builder.endArray()
        case JObject(fields) =>
          builder.beginObject()
          fields.foreach(f => builder.addField(f.field, f.value)(using this))
          builder.endObject()
      }

      def read[J](json: Option[J], unbuilder: Unbuilder[J]): JValue = json match {
        case Some(value: JValue) => value
        case Some(other)         => sjsonnew.deserializationError(s"Expected a scalajson value: $other")
        case None                => JNull
      }
    }

    given JsonFormat[SettingQuery] =
      caseClass1(SettingQuery.apply, (q: SettingQuery) => Some(q.setting))("setting")

    given JsonFormat[SettingQuerySuccess] = caseClass2(
      SettingQuerySuccess.apply,
      (s: SettingQuerySuccess) => Some((s.value, s.contentType))
    )("value", "contentType")
  }
}
