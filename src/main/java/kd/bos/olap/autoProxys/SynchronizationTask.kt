package kd.bos.olap.autoProxys

import org.slf4j.Logger

/**
 * Relays each server's replication status and health reports to the other, then lets the other
 * solve its access strategy for that server.
 */
class SynchronizationTask(private val config: SynchronizationTaskConfig, logger: Logger) :
    ScheduleTask(config.hour, config.minute, config.second, config.interval, logger) {

    override fun run() {
        val server1 = OlapServerHelper(config.synchronizationServer1)
        val server2 = OlapServerHelper(config.synchronizationServer2)
        synchronize(server1, server2)
        synchronize(server2, server1)
    }

    private fun synchronize(from: OlapServerHelper, to: OlapServerHelper) {
        val replicationStatus = from.getReplicationStatus()
        val reports = from.getHealthReport(to.serverIP)
        to.commitHealthReport(HealthReport(from.serverIP, replicationStatus, reports))
        to.solveAccessStrategy(from.serverIP)
        logger.info("synchronized ${reports.size} health reports and replication status [$replicationStatus] from ${from.serverIP} to ${to.serverIP}")
    }
}
