/*
 * Starts the auto proxy by loading its config from conf/autoProxyConf.xml under the working
 * directory. It then requires a non-blank password, stores it as proxyToken, and builds and
 * executes the tasks in order. The synchronization task is always added, and the comparison task
 * only when executeComparisonTask is set.
 */
package kd.bos.olap.autoProxys

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kd.bos.olapServer2.common.Paths
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory

object OlapAutoProxyMain {
    private val logger = LoggerFactory.getLogger("autoProxyLog")
    private val autoProxyConfXmlPath = Paths.get(System.getProperty("user.dir"),"conf","autoProxyConf.xml").toString()
    private val configManager = ConfigManager(autoProxyConfXmlPath)
    internal val executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    /**
     * This stays empty until main assigns the password, which happens before any task is created.
     */
    internal var proxyToken = ""
    @JvmStatic
    fun main(args: Array<String>) {
        logger.info(configManager.toString())
        print("Acme MDD Auto Proxy Starting....")
        println(configManager.toString())
        // The !! throws if no password is configured; a blank one prints a message and exits with
        // status 1.
        val password = configManager.user.second!!
        if (password.isBlank()) {
            println("password is not set.")
            exitProcess(1)
        }
        proxyToken = password
        println("==============================================================================================")

        val tasks = ArrayList<ScheduleTask>()
        val synchronizationTaskConfig = configManager.synchronizationTaskConfig
        tasks.add(SynchronizationTask(synchronizationTaskConfig, logger))

        if (configManager.executeComparisonTask) {
            val comparisonTaskConfig = configManager.comparisonTaskConfig
            tasks.add(ComparisonTask(comparisonTaskConfig, logger))
        }

        //开始执行
        tasks.forEach { it.execute() }
    }
}
