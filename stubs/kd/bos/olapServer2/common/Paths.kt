// Stand-in for the OLAP server library's Paths helper: only the members that the auto proxy calls.
package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.file.Path

object Paths {
    fun get(first: String, vararg more: String): Path = java.nio.file.Paths.get(first, *more)

    fun toFile(path: String): File = File(path)

    fun createInputStream(path: String): InputStream = FileInputStream(path)
}
