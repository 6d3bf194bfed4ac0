/*
 * Each scheduled run builds new helpers for both configured servers and compares every cube name
 * that server1 lists, one after another, through one CubeComparison. compareCube tries again only
 * after a ComparisonException. Any other exception is logged as an error and ends the check of
 * that cube, and the loop moves on to the next cube.
 */
package kd.bos.olap.autoProxys

import org.slf4j.Logger

/**
 * Compares every cube of server1 with server2. A mismatch is tried again, comparisonNumber
 * attempts in all and comparisonInterval seconds apart, since the replica may lag.
 */
class ComparisonTask(private val config: ComparisonTaskConfig, logger: Logger) :
    ScheduleTask(config.comparisonHour, config.comparisonMinute, config.comparisonSecond, config.comparisonTaskInterval, logger) {

    override fun run() {
        val server1 = OlapServerHelper(config.comparisonServer1)
        val comparison = CubeComparison(server1, OlapServerHelper(config.comparisonServer2))
        for (cubeName in server1.getCubes()) {
            compareCube(comparison, cubeName)
        }
    }

    private fun compareCube(comparison: CubeComparison, cubeName: String) {
        var attempt = 1
        while (true) {
            try {
                comparison.compare(cubeName)
                logger.info("cube($cubeName) is consistent")
                return
            } catch (ex: ComparisonException) {
                // With comparisonNumber 2, attempt 1 fails and the task sleeps; attempt 2 fails
                // and 2 >= 2 logs the warning. A comparisonNumber of 0 or 1 allows just one
                // attempt.
                if (attempt >= config.comparisonNumber) {
                    logger.warn("cube($cubeName) is not consistent after $attempt attempts: ${ex.message}")
                    return
                }
                attempt++
                Thread.sleep(config.comparisonInterval * 1000L)
            } catch (ex: Exception) {
                logger.error("cube($cubeName) comparison failed", ex)
                return
            }
        }
    }
}
