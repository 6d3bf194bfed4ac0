package kd.bos.olap.autoProxys

/**
 * Returns the block that reads server2's rows beside server1's (input1), pair by pair. Rows of
 * other text pass only when tryCheckAgain finds their measures equal, and a reader that ends
 * before the other is a mismatch too.
 */
internal fun compareData(
    input1: OlapServerHelper.DataReader,
    comparison: CubeComparison,
    cubeName: String,
    cube: OlapServerHelper.JCube
): (OlapServerHelper.DataReader) -> Unit = { input2 ->
    var row = 0
    while (true) {
        val line1 = if (input1.next()) input1.getValues() else null
        val line2 = if (input2.next()) input2.getValues() else null
        if (line1 == null && line2 == null) break
        if (line1 != line2 && (line1 == null || line2 == null || !comparison.tryCheckAgain(line1, line2, cube.measures.size))) {
            throw ComparisonException(comparison.spliceMessage("cube($cubeName)的第[$row]行数据", "$line1", line2))
        }
        row++
    }
}
