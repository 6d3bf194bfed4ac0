// Stand-in for the OLAP server library's PropertyBag: a read-only view of a map.
package kd.bos.olapServer2.common

class PropertyBag(private val map: Map<String, Any?>) {
    operator fun get(key: String): Any? = map[key]
}
