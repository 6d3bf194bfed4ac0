package kd.bos.olap.autoProxys

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kd.bos.olapServer2.OlapServerStandIn
import kd.bos.security.utils.SecurityUtils

const val USER = "olapadmin"
const val PASSWORD = "Replica#2026"
val STORED_PASSWORD = SecurityUtils.sha512Hash("$USER:$PASSWORD", USER)

/**
 * Two OLAP server stand-ins on free ports, and a copy of the shipped configuration that points at
 * them, with the given values, in a temporary folder that becomes user.dir.
 */
class StandIns(vararg values: Pair<String, String>) {
    val server1 = OlapServerStandIn(0, "stubs/data/server1.json").apply { start() }
    val server2 = OlapServerStandIn(0, "stubs/data/server2.json").apply { start() }
    val serverIP1 = "127.0.0.1:${server1.port}"
    val serverIP2 = "127.0.0.1:${server2.port}"
    val conf: String

    init {
        val folder = Files.createTempDirectory("autoProxy")
        conf = folder.resolve("conf").resolve("autoProxyConf.xml").toString()
        Files.createDirectories(Path.of(conf).parent)
        Files.copy(Paths.get("conf", "autoProxyConf.xml"), Path.of(conf))
        val configManager = ConfigManager(conf)
        (listOf("serverIP1" to serverIP1, "serverIP2" to serverIP2) + values).forEach { (key, value) ->
            configManager.addOrUpdateValue(key, value)
        }
        System.setProperty("user.dir", folder.toString())
    }
}

/**
 * Waits until condition holds, 20 seconds at most.
 */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
}
