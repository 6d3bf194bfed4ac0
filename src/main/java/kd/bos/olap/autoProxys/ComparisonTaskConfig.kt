package kd.bos.olap.autoProxys

/**
 * Times are in seconds. comparisonNumber is the number of attempts in all for a cube whose data
 * differs, comparisonInterval seconds apart.
 */
data class ComparisonTaskConfig(
    val comparisonServer1: String,
    val comparisonServer2: String,
    val comparisonHour: Int,
    val comparisonMinute: Int,
    val comparisonSecond: Int,
    val comparisonTaskInterval: Long,
    val comparisonNumber: Int,
    val comparisonInterval: Int
)
