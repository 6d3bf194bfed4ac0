// Stand-in for the OLAP web server, so that the auto proxy can run here: a loopback HTTP server
// that serves what OlapServerHelper calls, from one data file (users, replication status, its own
// health entries, cubes with their rows) and what is committed to it.
package kd.bos.olapServer2

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olap.autoProxys.HealthReport
import kd.bos.olap.autoProxys.OlapServerHelper
import kd.bos.olap.autoProxys.PlainHealthReport
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.security.utils.SecurityUtils
import net.jpountz.lz4.LZ4BlockOutputStream

internal class ServerData {
    /** User name to plain password. */
    var users: MutableMap<String, String> = HashMap()
    var replicationStatus = ""
    var healthReports: List<PlainHealthReport> = listOf()
    var cubes: List<CubeData> = listOf()
}

internal class CubeData {
    var structure = OlapServerHelper.JCube()
    /** Each row maps the cube's dimension and measure names to a member name or a value. */
    var rows: List<Map<String, Any>> = listOf()
}

class OlapServerStandIn(port: Int, private val dataFile: String) {
    // Floats are read as BigDecimal, so a value is answered in the form that the data file gives.
    private val mapper = ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
    internal val data: ServerData = mapper.readValue(File(dataFile), ServerData::class.java)
    /** Health reports committed to this server, by tag. */
    val committed = ConcurrentHashMap<String, HealthReport>()
    /** The access-strategy decision last made for each tag. */
    val decisions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/bos-olap-webserver/services/", ::handle)
    }

    fun start() {
        server.start()
        println("OLAP server stand-in listening on ${server.address.hostString}:$port with $dataFile")
    }

    fun stop() = server.stop(0)

    private fun hash(user: String, password: String) = SecurityUtils.sha512Hash("$user:$password", user)

    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val path = exchange.requestURI.path.removePrefix("/bos-olap-webserver/services/")
        if (path != "account/login" && data.users.none { (user, password) -> hash(user, password) == headers.getFirst("Authorization") }) {
            return reply(exchange, 401, "Unauthorized: no valid Authorization header")
        }
        val answer = try {
            val body = exchange.requestBody.readAllBytes()
            when (path) {
                "account/login" -> login(headers.getFirst("userName") ?: "", headers.getFirst("password") ?: "")
                "dbmanage/getReplicationStatus" -> data.replicationStatus
                "dbmanage/commitHealthReport" -> commitHealthReport(mapper.readValue(body, HealthReport::class.java))
                "dbmanage/solveAccessStrategyByTag" -> solveAccessStrategy(headers.getFirst("tag") ?: "")
                "httpolap/function" -> function(mapper.readValue(body, FunctionCommandInfo::class.java), headers)
                "httpolap/query" -> query(cube(headers), mapper.readValue(body, SelectCommandInfo::class.java))
                else -> throw RuntimeException("unknown service: $path")
            }
        } catch (ex: Exception) {
            return reply(exchange, 500, mapper.writeValueAsString(ExceptionInfo(ex.message ?: ex.toString())))
        }
        reply(exchange, 200, answer)
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val lz4 = code == 200 && exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("lz4") == true
        if (lz4) exchange.responseHeaders.set("Content-Encoding", "lz4")
        exchange.sendResponseHeaders(code, 0)
        (if (lz4) LZ4BlockOutputStream(exchange.responseBody) else exchange.responseBody).use { it.write(text.toByteArray()) }
    }

    private fun login(userName: String, password: String): String {
        val plain = data.users[userName]
        if (plain == null || hash(userName, plain) != password) throw RuntimeException("wrong user name or password")
        return "Basic " + Base64.getEncoder().encodeToString("$userName:$password".toByteArray())
    }

    private fun commitHealthReport(report: HealthReport): String {
        committed[report.tag] = report
        return ""
    }

    private fun solveAccessStrategy(tag: String): String {
        val report = committed[tag] ?: throw RuntimeException("no health report under tag $tag")
        val decision = if (report.reports.all { it.healthy }) "open" else "closed"
        decisions[tag] = decision
        println("access strategy for $tag: $decision (replication status: ${report.replicationStatus})")
        return ""
    }

    private fun cube(headers: Headers): CubeData {
        val name = headers.getFirst("cubeName")
        return data.cubes.find { it.structure.name == name } ?: throw RuntimeException("unknown cube: $name")
    }

    private fun function(cmd: FunctionCommandInfo, headers: Headers): String {
        val result = when (cmd.name) {
            "getDBStructure" -> mapOf("cubes" to data.cubes.map { it.structure.name })
            "getCubeStructure" -> mapOf("cubeStructure" to cube(headers).structure)
            "getHealthReport" -> {
                val own = data.healthReports.map { PlainHealthReport(headers.getFirst("Host"), it.name, it.healthy) }
                val reports = own + committed.values.flatMap { it.reports.asList() }
                mapOf("reports" to reports.filter { it.tag != cmd.parameters["excludeTag"] })
            }
            else -> throw RuntimeException("unknown function: ${cmd.name}")
        }
        // The value is itself a JSON text, as the client reads it.
        return mapper.writeValueAsString(result.mapValues { mapper.writeValueAsString(it.value) })
    }

    private fun query(cube: CubeData, cmd: SelectCommandInfo): String {
        val asked = cmd.measures + cmd.dimensions
        val names = cube.structure.measures.map { it.name } + cube.structure.dimensions.map { it.name }
        asked.find { it !in names }?.let { throw RuntimeException("unknown dimension or measure: $it") }
        return cube.rows.joinToString("\n") { row -> mapper.writeValueAsString(asked.map { row[it] }) }
    }

    companion object {
        /** Arguments: the port and the data file. */
        @JvmStatic
        fun main(args: Array<String>) {
            OlapServerStandIn(args[0].toInt(), args[1]).start()
        }
    }
}
