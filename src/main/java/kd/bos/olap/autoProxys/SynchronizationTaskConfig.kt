package kd.bos.olap.autoProxys

/**
 * Times are in seconds. A negative hour starts the first run at once.
 */
data class SynchronizationTaskConfig(
    val synchronizationServer1: String,
    val synchronizationServer2: String,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val interval: Long
)
