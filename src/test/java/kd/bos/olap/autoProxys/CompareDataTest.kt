/*
 * Runs compareData over in-memory readers, one JSON array per line, against a cube with the single
 * measure Amount. It checks which row differences pass and the message that is thrown.
 */
package kd.bos.olap.autoProxys

import java.io.BufferedReader
import java.io.StringReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CompareDataTest {
    private val comparison = CubeComparison(OlapServerHelper("server1"), OlapServerHelper("server2"))
    private val cube = OlapServerHelper.JCube().apply { measures.add(OlapServerHelper.JMeasure().apply { name = "Amount" }) }

    private fun reader(rows: List<String>) = OlapServerHelper.DataReader(BufferedReader(StringReader(rows.joinToString("\n"))))

    private fun compare(rows1: List<String>, rows2: List<String>) =
        compareData(reader(rows1), comparison, "Sales", cube)(reader(rows2))

    @Test
    fun `equal rows and values that differ only in form pass`() {
        // The second pair differs only in how its number is written and is expected to pass,
        // either as equal lines or through tryCheckAgain with one measure.
        compare(listOf("[1.5,\"East\"]", "[1.0,\"West\"]"), listOf("[1.5,\"East\"]", "[1.00,\"West\"]"))
    }

    @Test
    fun `a different value throws naming its row`() {
        val ex = assertThrows<ComparisonException> {
            compare(listOf("[1.5,\"East\"]", "[2.0,\"West\"]"), listOf("[1.5,\"East\"]", "[2.1,\"West\"]"))
        }
        // Rows count from 0, so the second line is row 1, and the two lines appear in their text
        // form.
        assertEquals("cube(Sales)的第[1]行数据不一致，(server1):[[2.0,\"West\"]] (server2):[[2.1,\"West\"]]", ex.message)
    }

    @Test
    fun `a reader that ends before the other throws`() {
        // Both orders are tried, since either line1 or line2 can be the null one when a reader
        // runs out.
        assertThrows<ComparisonException> { compare(listOf("[1.5,\"East\"]"), listOf("[1.5,\"East\"]", "[2.0,\"West\"]")) }
        assertThrows<ComparisonException> { compare(listOf("[1.5,\"East\"]", "[2.0,\"West\"]"), listOf("[1.5,\"East\"]")) }
    }
}
