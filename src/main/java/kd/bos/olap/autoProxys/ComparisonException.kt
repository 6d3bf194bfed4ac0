package kd.bos.olap.autoProxys

/**
 * The two servers disagree on a cube's structure or data.
 */
class ComparisonException(message: String) : RuntimeException(message)
