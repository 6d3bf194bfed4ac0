// Stand-in for the OLAP server library's ExceptionInfo: the JSON body of a 500 answer.
package kd.bos.olapServer2.dataSources

class ExceptionInfo(var errorMsg: String = "")
