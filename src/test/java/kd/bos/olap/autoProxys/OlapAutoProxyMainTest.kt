package kd.bos.olap.autoProxys

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Each test class runs in a JVM of its own (Surefire reuseForks=false), so OlapAutoProxyMain reads
 * the configuration that its test has just written.
 */
class OlapAutoProxyMainTest {
    @Test
    fun `the first synchronization round relays health reports both ways and solves each access strategy`() {
        val standIns = StandIns("password" to STORED_PASSWORD, "executeComparisonTask" to "false")
        OlapAutoProxyMain.main(arrayOf())
        waitFor { standIns.server1.decisions.isNotEmpty() }

        assertEquals(listOf("${standIns.serverIP1}/disk", "${standIns.serverIP1}/memory"),
            standIns.server2.committed[standIns.serverIP1]!!.reports.map { "${it.tag}/${it.name}" })
        assertEquals(listOf("${standIns.serverIP2}/disk", "${standIns.serverIP2}/replication"),
            standIns.server1.committed[standIns.serverIP2]!!.reports.map { "${it.tag}/${it.name}" })
        assertEquals("open", standIns.server2.decisions[standIns.serverIP1])
        assertEquals("closed", standIns.server1.decisions[standIns.serverIP2])
    }
}
