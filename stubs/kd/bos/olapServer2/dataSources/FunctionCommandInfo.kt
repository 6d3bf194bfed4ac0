// Stand-in for the OLAP server library's FunctionCommandInfo: a named server function and its parameters.
package kd.bos.olapServer2.dataSources

class FunctionCommandInfo(var name: String = "") {
    val parameters: MutableMap<String, Any?> = HashMap()
}
