/*
 * Runs the real main against StandIns with the comparison starting at once, two attempts one
 * second apart, and checks the per-cube log lines captured from System.err.
 */
package kd.bos.olap.autoProxys

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComparisonTaskTest {
    @Test
    fun `every cube is compared, and the differing one is reported with its row after comparisonNumber attempts`() {
        StandIns("password" to STORED_PASSWORD, "comparisonHour" to "-1", "comparisonNumber" to "2", "comparisonInterval" to "1")
        val log = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(log, true))
        try {
            OlapAutoProxyMain.main(arrayOf())
            // Waits at most 20 seconds for the Inventory line, the last expected one, which comes
            // only after both attempts and the pause between them.
            waitFor { log.toString().contains("cube(Inventory)") }
        } finally {
            System.setErr(stderr)
        }
        // Only the text after " - " is kept, so the time and level prefix of the log line doesn't
        // matter.
        val results = log.toString().lines().filter { it.contains(" - cube(") }.map { it.substringAfter(" - ") }
        assertEquals(listOf("cube(Sales) is consistent", "cube(Budget) is consistent"), results.take(2))
        assertEquals(1, results.drop(2).size)
        assertTrue(results[2].startsWith("cube(Inventory) is not consistent after 2 attempts: cube(Inventory)的第[1]行数据不一致"))
    }
}
