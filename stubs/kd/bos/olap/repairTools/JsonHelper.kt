// Stand-in for the OLAP repair tools' JsonHelper: the shared Jackson mapper and factory.
package kd.bos.olap.repairTools

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper = ObjectMapper()
    val defaultFactory = JsonFactory()
}
