/*
 * A client for an OLAP web server. Each public call sends a POST to one of three service URLs,
 * carrying either a JSON command body or header parameters, checks the HTTP status, and then reads
 * the UTF-8 response lines through a lambda while the connection is still open. The shared path is
 * execute: createHttpConnection sets the common headers and checks the cube name, validateResult
 * turns a non-200 reply into an exception, and a Content-Encoding switch picks the decompressor.
 * Function calls parse the body into a PropertyBag and then decode one JSON-string field of it.
 * query instead streams the lines through DataReader.
 */
package kd.bos.olap.autoProxys

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

import kd.bos.olap.repairTools.JsonHelper
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo

import net.jpountz.lz4.LZ4BlockInputStream

internal class OlapServerHelper(val serverIP: String) {
    /**
     * Function and query commands go to this service, database management calls go to dbmanage,
     * and login goes to account.
     */
    private val coreServiceSource = "http://$serverIP/bos-olap-webserver/services/httpolap"
    private val dbManageServiceSource = "http://$serverIP/bos-olap-webserver/services/dbmanage"
    private val accountLoginServiceSource = "http://$serverIP/bos-olap-webserver/services/account"

    /**
     * The URL is the service base plus accessStr, for example ".../httpolap" + "/function". If
     * setting up any header throws, including a rejected cube name, the connection is disconnected
     * before the exception is rethrown, so callers never get back a half-configured connection.
     */
    private fun createHttpConnection(dataSource: String, accessStr: String, cubeName: String): HttpURLConnection {
        val url = URL(dataSource + accessStr)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            // For HttpURLConnection a connect timeout of 0 means no limit, so connect() waits
            // until the server or the OS gives up.
            conn.connectTimeout = 0
            conn.setRequestProperty("Accept-Encoding", "lz4")
            conn.setRequestProperty("ClientVersion", "2")
            conn.setRequestProperty("Accept-Language", Locale.getDefault().toString())
            conn.setRequestProperty(
                "cubeName",
                verifyCubeName(cubeName)
            )
            // The token is sent unchanged, with no scheme prefix added, and only when it is not
            // blank.
            if (OlapAutoProxyMain.proxyToken.isNotBlank())
                conn.setRequestProperty("Authorization", OlapAutoProxyMain.proxyToken)
        } catch (ex: Exception) {
            conn.disconnect()
            throw ex
        }
        return conn
    }

    /**
     * The credentials travel as request headers through headerParams, with no body. The result is
     * the first response line, or "" when the body is empty.
     */
    fun login(userName: String, password: String): String {
        val param = hashMapOf("userName" to userName, "password" to password)
        return execute("", accountLoginServiceSource, "/login", null, param) { _, reader ->
            reader.readLine() ?: ""
        }
    }

    /**
     * A blank name is returned unchanged so that calls not bound to a cube can pass "". Any other
     * name must be 1 to 50 letters, digits, underscores or hyphens. The 3..5 length test only
     * narrows which names are compared with the reserved words, which match in any case: "ALL"
     * throws, "sales_2" passes.
     */
    private fun verifyCubeName(cubeName: String): String {
        val checkCubeName = "^[a-zA-Z\\d_-]{1,50}$"
        val regex = Pattern.compile(checkCubeName)
        val regexMatcher = regex.matcher(cubeName)
        if (cubeName.isBlank()) {
            return cubeName
        }
        if (!regexMatcher.matches()) {
            throw RuntimeException("Cube name contains illegal characters")
        }
        if (cubeName.length in 3..5) {
            for (element in arrayOf("all", "none", "other")) {
                if (cubeName.equals(element, true)) {
                    throw RuntimeException("the name of element can't be: $cubeName")
                }
            }
        }
        return cubeName
    }

    fun getReplicationStatus(): String {
        return execute("", dbManageServiceSource, "/getReplicationStatus", null, null) { _, reader ->
            reader.readLine() ?: ""
        }
    }

    fun solveAccessStrategy(tag: String) {
        val param = hashMapOf("tag" to tag)
        execute("", dbManageServiceSource, "/solveAccessStrategyByTag", null, param) { _, _ -> }
    }

    /**
     * The server receives excludeTag as a parameter of the getHealthReport function command.
     */
    fun getHealthReport(excludeTag: String): Array<PlainHealthReport> {
        val functionCmd = FunctionCommandInfo("getHealthReport")
        functionCmd.parameters["excludeTag"] = excludeTag
        val json = JsonHelper.mapper.writeValueAsString(functionCmd)
        return execute("", coreServiceSource, "/function", json, null) { _, reader ->
            val propertyBag = getPropertyBag(reader)
            // The "reports" value is itself a JSON string inside the JSON object, so it is decoded
            // a second time into the array.
            JsonHelper.mapper.readValue(propertyBag.get("reports") as String, Array<PlainHealthReport>::class.java)
        }
    }

    fun commitHealthReport(report: HealthReport) {
        val json = JsonHelper.mapper.writeValueAsString(report)
        execute("", dbManageServiceSource, "/commitHealthReport", json, null) { _, _ -> }
    }

    fun getCubes(): Array<String> {
        val functionCmd = FunctionCommandInfo("getDBStructure")
        val json = JsonHelper.mapper.writeValueAsString(functionCmd)
        return execute("", coreServiceSource, "/function", json, null) { _, reader ->
            val propertyBag = getPropertyBag(reader)
            JsonHelper.mapper.readValue(propertyBag["cubes"] as String, Array<String>::class.java)
        }
    }

    /**
     * The command carries no cube name; the cube is chosen only by the cubeName header that
     * execute sets.
     */
    fun getCubeStructure(cubeName: String): JCube {
        val functionCmd = FunctionCommandInfo("getCubeStructure")
        val json = JsonHelper.mapper.writeValueAsString(functionCmd)
        return execute(cubeName, coreServiceSource, "/function", json, null) { _, reader ->
            val propertyBag = getPropertyBag(reader)
            JsonHelper.mapper.readValue(propertyBag["cubeStructure"] as String, JCube::class.java)
        }
    }

    /**
     * block runs while the response stream is open, and the reader is closed once execute returns,
     * so the DataReader must not be used after block ends.
     */
    fun query(cubeName: String, cmd: SelectCommandInfo, block: (DataReader) -> Unit) {
        val json = JsonHelper.mapper.writeValueAsString(cmd)
        execute(cubeName, coreServiceSource, "/query", json, null) { _, reader ->
            block(DataReader(reader))
        }
    }

    /**
     * next() advances one line and returns false either at end of stream or at the first empty
     * line, so an empty line acts as a terminator. getValues() returns the last non-empty line
     * read, or "" before the first call to next().
     */
    class DataReader(private val bufferReader: BufferedReader) {
        private var currentLine = ""

        fun next(): Boolean {
            return when (val line = bufferReader.readLine()) {
                null -> false
                else -> {
                    if (line.isNotEmpty()) {
                        currentLine = line
                        true
                    } else {
                        false
                    }
                }
            }
        }

        fun getValues(): String = currentLine
    }

    class JCube {
        var name = ""
        val dimensions: MutableList<JDimension> = mutableListOf()
        val measures: MutableList<JMeasure> = mutableListOf()

    }

    /**
     * Equality and hashing use name only, so two dimensions with the same name but different
     * members count as equal in sets and maps.
     */
    class JDimension {
        var name = ""
        val members: MutableList<JMember> = mutableListOf()
        override fun toString(): String {
            return name
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return other is JDimension && name == other.name
        }
    }

    class JMeasure {
        var name = ""
        override fun toString(): String {
            return name
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return other is JMeasure && this.name == other.name
        }
    }

    class JMember {
        var name = ""
        override fun toString(): String {
            return name
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return other is JMember && this.name == other.name
        }
    }

    /**
     * The whole body is read as one JSON object. The cast to HashMap<String, String> is unchecked,
     * so a non-string value only fails later, when a caller casts it.
     */
    private fun getPropertyBag(reader: BufferedReader): PropertyBag {
        val rawMap = JsonHelper.mapper.readValue(reader, HashMap::class.java) as HashMap<String, String>
        return PropertyBag(rawMap)
    }

    /**
     * The header parameters are added after the common headers, so a key that matches a common
     * header replaces its value. lineState tells the catch and finally blocks which cleanup is
     * still owed.
     */
    private fun <T> execute(
        cubeName: String,
        dataSource: String,
        accessStr: String,
        json: String?,
        headerParams: HashMap<String, String>?,
        func: (HttpURLConnection, BufferedReader) -> T
    ): T {
        var connection: HttpURLConnection? = null
        var out: OutputStream? = null
        // 1: response validated, 2: connection already closed by the error path
        var lineState = 0
        try {
            connection = createHttpConnection(dataSource, accessStr, cubeName)
            headerParams?.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            if (json != null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.connect()
                out = connection.outputStream
                out.write(json.toByteArray())
                out.flush()
            } else {
                connection.connect()
            }
            // This throws before lineState becomes 1, so HTTP errors take the runCatching branch
            // in the catch.
            validateResult(connection)
            lineState = 1
            // With no Content-Encoding header the raw stream is used. An unknown encoding throws
            // after lineState is 1, so the catch closes the input stream and disconnects.
            val inputStream = when (connection.getHeaderField("Content-Encoding")) {
                null -> connection.inputStream
                "lz4" -> LZ4BlockInputStream(connection.inputStream)
                "gzip" -> GZIPInputStream(connection.inputStream)
                "deflate" -> InflaterInputStream(connection.inputStream)
                else -> throw RuntimeException("Not Support Content-Encoding : " + connection.getHeaderField("Content-Encoding"))
            }

            // The return inside use exits execute. The reader is closed first, and then finally
            // still calls safeClose, because lineState remains 1.
            BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { reader ->
                return func(connection, reader)
            }
        } catch (ex: Exception) {
            // With lineState 1, for example when func throws, the catch closes and disconnects
            // here and sets lineState to 2 so that finally does not close a second time.
            if (lineState == 1) {
                connection?.inputStream?.close()
                connection?.disconnect()
                lineState = 2
            } else {
                // connect() may have failed: closing must not replace the original exception
                runCatching { safeClose(connection) }
                lineState = 2
            }
            throw ex
        } finally {
            // The request body stream is closed on every path, but only after the response has
            // been handled.
            out?.close()
            if (lineState != 2) {
                safeClose(connection)
            }
        }
    }

    /**
     * Reading responseCode sends the request and waits for the status. For a non-200 reply the
     * error body lines are joined with the platform line separator. A 500 body is parsed as
     * ExceptionInfo and only its errorMsg is thrown. Any other code throws with the raw text, or
     * with "404 Not Found" style text when there is no error stream.
     */
    private fun validateResult(conn: HttpURLConnection) {
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            val strBuilder = StringBuilder()
            BufferedReader(
                InputStreamReader(
                    conn.errorStream ?: throw RuntimeException("${conn.responseCode} ${conn.responseMessage}"),
                    "utf-8"
                )
            ).use { reader ->
                var line = reader.readLine()
                val lineSeparator = System.lineSeparator()
                while (line != null) {
                    if (strBuilder.isNotEmpty()) {
                        strBuilder.append(lineSeparator)
                    }
                    strBuilder.append(line)
                    line = reader.readLine()
                }
            }
            if (conn.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                val exInfo = JsonHelper.mapper.readValue(strBuilder.toString(), ExceptionInfo::class.java)
                throw RuntimeException(exInfo.errorMsg)
            } else {
                throw RuntimeException(strBuilder.toString())
            }
        }
    }

    /**
     * The input stream is only touched for status 200, because HttpURLConnection.getInputStream
     * throws for error statuses. disconnect runs in either case.
     */
    private fun safeClose(conn: HttpURLConnection?) {
        if (conn != null) {
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream?.close()
            }
            conn.disconnect()
        }
    }
}
