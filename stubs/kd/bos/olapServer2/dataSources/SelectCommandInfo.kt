// Stand-in for the OLAP server library's SelectCommandInfo: the dimensions and measures a query asks for.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class SelectCommandInfo {
    val dimensions: MutableList<String> = mutableListOf()
    val measures: MutableList<String> = mutableListOf()
    @field:JsonProperty
    private var excludeDynamicCalcResult = false

    fun setExcludeDynamicCalcResult(value: Boolean) {
        excludeDynamicCalcResult = value
    }
}
