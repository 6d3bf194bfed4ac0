/*
 * Compares one cube across two OLAP servers, first by structure and then by data. compare fetches
 * both cube structures. metadataComparison throws ComparisonException at the first size or name
 * mismatch in measures, dimensions or dimension members. Only after that are both servers queried
 * with the same select command, with the first server's result passed into the second query
 * through compareData. tryCheckAgain re-parses two JSON result lines and compares their measure
 * values numerically. spliceMessage builds every mismatch message.
 */
package kd.bos.olap.autoProxys

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.math.BigDecimal
import java.math.BigInteger
import kd.bos.olap.repairTools.JsonHelper
import kd.bos.olapServer2.dataSources.SelectCommandInfo

internal class CubeComparison(private val server1: OlapServerHelper, private val server2: OlapServerHelper) {
    fun compare(cubeName: String) {
        //metadata comparison
        val cube1 = server1.getCubeStructure(cubeName)
        val cube2 = server2.getCubeStructure(cubeName)
        metadataComparison(cubeName, cube1, cube2)


        // Data is queried only when the cube has both dimensions and measures. The metadata check
        // has already shown that the second cube has the same names, so cube1's lists serve both
        // servers.
        if (cube1.dimensions.isNotEmpty() && cube1.measures.isNotEmpty()) {
            val info = SelectCommandInfo()
            info.dimensions.addAll(cube1.dimensions.map { d -> d.name })
            info.measures.addAll(cube1.measures.map { d -> d.name })
            info.setExcludeDynamicCalcResult(true)

            // The second server's query is issued from inside the first query's callback, using
            // that callback's input1.
            server1.query(cubeName, info) { input1 ->
                server2.query(cubeName, info, compareData(input1, this, cubeName, cube1));
            }
        }
    }

    /**
     * Advances each parser past its first token, then reads measureCount values from both lines in
     * step and returns false at the first pair that differs. Decimals are compared with compareTo,
     * so 1.50 and 1.5 count as equal, while strings and booleans must be equal by equals.
     */
    internal fun tryCheckAgain(line1: String, line2: String, measureCount: Int): Boolean {
        val parser1 = JsonHelper.defaultFactory.createJsonParser(line1)
        val parser2 = JsonHelper.defaultFactory.createJsonParser(line2)
        parser1.nextToken()
        parser2.nextToken()
        for (i in 0 until measureCount) {
            val m1 = convert(parser1)
            val m2 = convert(parser2)
            if (m1 is BigDecimal) {
                // If m1 is a decimal but m2 is a string or boolean, toDecimal throws instead of
                // this returning false.
                if (m2 == null || m1.compareTo(toDecimal(m2)) != 0) {
                    return false
                }
            } else if (m1 != m2) {
                return false
            }
        }
        return true
    }


    private fun toDecimal(value: Any): BigDecimal {
        return when (value) {
            is Long -> {
                BigDecimal.valueOf(value)
            }
            is Float -> {
                value.toBigDecimal()
            }
            is Double -> {
                value.toBigDecimal()
            }
            is Short -> {
                value.toInt().toBigDecimal()
            }
            is BigInteger -> {
                BigDecimal(value)
            }
            is Number -> {
                BigDecimal(value.toString())
            }
            else -> {
                throw RuntimeException(value::class.java.toString() + " convertTo BigDecimal")
            }
        }
    }

    /**
     * Integers are read through longValue and floats through their text, so a float such as 0.1
     * keeps its exact written digits rather than a binary double. Any other token, such as null or
     * an array end, throws.
     */
    private fun convert(parser: JsonParser): Any {
        return when (val token = parser.nextToken()) {
            JsonToken.VALUE_STRING -> parser.text
            JsonToken.VALUE_NUMBER_INT -> BigDecimal(parser.longValue)
            JsonToken.VALUE_NUMBER_FLOAT -> BigDecimal(parser.text)
            JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> parser.booleanValue
            else -> throw RuntimeException(token.toString())
        }
    }

    /**
     * Sizes are checked before each index loop, so indexing into cube2 cannot run past its end.
     * Measures are checked first, then each dimension's name, then its members in order.
     */
    private fun metadataComparison(cubeName: String, cube1: OlapServerHelper.JCube, cube2: OlapServerHelper.JCube) {
        compareSize("cube($cubeName)的度量值数量", cube1.measures, cube2.measures)
        for (i in cube1.measures.indices) {
            if (cube1.measures[i] != cube2.measures[i]) {
                val message = spliceMessage("cube($cubeName)的第[$i]个度量值名称", cube1.measures[i], cube2.measures[i])
                throw ComparisonException(message)
            }
        }
        compareSize("cube($cubeName)的维度数量", cube1.dimensions, cube2.dimensions)
        for (j in cube1.dimensions.indices) {
            if (cube1.dimensions[j] != cube2.dimensions[j]) {
                val message = spliceMessage("cube($cubeName)的第[$j]个维度名称", cube1.dimensions[j], cube2.dimensions[j])
                throw ComparisonException(message)
            }
            val members1 = cube1.dimensions[j].members
            val members2 = cube2.dimensions[j].members
            compareSize("维度($cubeName@${cube1.dimensions[j]})的成员数量", members1, members2)
            for (k in members1.indices) {
                if (members1[k] != members2[k]) {
                    val message = spliceMessage("维度($cubeName@${cube1.dimensions[j]})的第[$k]个成员名称", members1[k], members2[k])
                    throw ComparisonException(message)
                }
            }
        }
    }

    private fun compareSize(description: String, collection1: Collection<Any>, collection2: Collection<Any>) {
        if (collection1.size != collection2.size) {
            val message = spliceMessage(description, collection1.size, collection2.size)
            throw ComparisonException(message)
        }
    }

    /**
     * After the description, the message appends each server's IP with its value in brackets; a
     * null content2 prints as null.
     */
    internal fun spliceMessage(description: String, content1: Any, content2: Any?): String {
        return "$description" +
                "不一致，(${server1.serverIP}):[$content1] (${server2.serverIP}):[$content2]"
    }
}
