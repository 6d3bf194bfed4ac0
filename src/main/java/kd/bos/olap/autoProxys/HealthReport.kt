package kd.bos.olap.autoProxys

/**
 * One health entry of a server; tag is the serverIP of the server it was read from.
 */
class PlainHealthReport(var tag: String = "", var name: String = "", var healthy: Boolean = false)

/**
 * The health entries and replication status that one server (tag) hands on to the other.
 */
class HealthReport(
    var tag: String = "",
    var replicationStatus: String = "",
    var reports: Array<PlainHealthReport> = arrayOf()
)
