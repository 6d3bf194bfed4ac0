/*
 * Checks ConfigManager against temporary copies of conf/autoProxyConf.xml, each changed by a plain
 * text replacement. A test therefore breaks if the shipped file no longer contains the exact piece
 * that it replaces.
 */
package kd.bos.olap.autoProxys

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ConfigManagerTest {
    @TempDir
    lateinit var folder: Path

    /** A copy of the shipped configuration with one piece of its text replaced. */
    private fun copy(old: String, new: String): String {
        val conf = folder.resolve("autoProxyConf.xml")
        Files.writeString(conf, Files.readString(Paths.get("conf", "autoProxyConf.xml")).replace(old, new))
        return conf.toString()
    }

    @Test
    fun `a missing key and a non-numeric value give their messages`() {
        val missing = copy("<config key=\"serverIP2\" value=\"127.0.0.1:18082\"/>", "")
        // A missing serverIP2 fails in the constructor itself, while a non-numeric
        // comparisonNumber fails only when comparisonTaskConfig is read.
        assertEquals("serverIP2 未在配置文件配置", assertThrows<RuntimeException> { ConfigManager(missing) }.message)

        val nonNumeric = copy("key=\"comparisonNumber\" value=\"3\"", "key=\"comparisonNumber\" value=\"3a\"")
        assertEquals("comparisonNumber 应配置为数值类型",
            assertThrows<RuntimeException> { ConfigManager(nonNumeric).comparisonTaskConfig }.message)
    }

    @Test
    fun `addOrUpdateValue updates the first matching key and appends a missing one`() {
        // Two username entries are made so the test can see that the update changes only the first
        // one.
        val conf = copy("<config key=\"username\" value=\"\"/>",
            "<config key=\"username\" value=\"first\"/><config key=\"username\" value=\"second\"/>")
        ConfigManager(conf).addOrUpdateValue("username", "updated")
        // Each call uses a new ConfigManager on the same file, so the second call must keep the
        // first call's change on disk.
        ConfigManager(conf).addOrUpdateValue("note", "appended")

        val text = Files.readString(Path.of(conf))
        // \w* also matches an empty value, and matches come in file order, so the appended note
        // must come after both username entries.
        assertEquals(listOf("username=updated", "username=second", "note=appended"),
            Regex("key=\"(username|note)\" value=\"(\\w*)\"").findAll(text).map { "${it.groupValues[1]}=${it.groupValues[2]}" }.toList())
    }
}
