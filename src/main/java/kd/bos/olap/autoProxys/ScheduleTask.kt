package kd.bos.olap.autoProxys

import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import org.slf4j.Logger

/**
 * A task run on OlapAutoProxyMain.executorService: first at the next hour:minute:second of local
 * time (at once when hour is negative), then every interval seconds.
 */
abstract class ScheduleTask(
    private val hour: Int,
    private val minute: Int,
    private val second: Int,
    private val interval: Long,
    protected val logger: Logger
) {
    protected abstract fun run()

    fun execute() {
        OlapAutoProxyMain.executorService.scheduleAtFixedRate({
            // A run that throws would cancel the schedule, so it is logged here instead.
            try {
                run()
            } catch (ex: Throwable) {
                logger.error("${javaClass.simpleName} failed", ex)
            }
        }, initialDelay(), interval, TimeUnit.SECONDS)
    }

    private fun initialDelay(): Long {
        if (hour < 0) return 0
        val now = LocalDateTime.now()
        var first = now.toLocalDate().atTime(hour, minute, second)
        if (first.isBefore(now)) first = first.plusDays(1)
        return Duration.between(now, first).seconds
    }
}
