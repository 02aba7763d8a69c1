/**
 * Fixture whose exact text a launch test expects copied into a build.
 */
object Hello
