/*
 * Reads key/value settings from the config elements of an XML file and writes single values back
 * into it. The file is parsed once into a cached map that feeds every getter. serverIP1, serverIP2
 * and executeComparisonTask are read during construction, so a missing file or key fails the
 * constructor. The task-config objects are built on first access and then kept. addOrUpdateValue
 * re-parses the file from disk and leaves the cached map and user unchanged, so its values are
 * seen only by a new ConfigManager.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olap.autoProxys

import com.sun.org.apache.xerces.internal.parsers.DOMParser

import javax.xml.XMLConstants
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import kd.bos.olapServer2.common.Paths

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

class ConfigManager (private val xmlFilePath: String) {
    private val serverIP1 = getStringConfigValue("serverIP1")
    private val serverIP2 = getStringConfigValue("serverIP2")
    /**
     * Either element is null when its key is absent; an entry with no value attribute reads as an
     * empty string.
     */
    val user: Pair<String?, String?> = Pair (getConfMap()["username"], getConfMap()["password"])
    /**
     * Any value other than true, ignoring case, gives false.
     */
    val executeComparisonTask: Boolean = getBoolConfigValue("executeComparisonTask")
    private var _comparisonTaskConfig: ComparisonTaskConfig? = null
    val comparisonTaskConfig: ComparisonTaskConfig
        get() {
            var result = _comparisonTaskConfig
            if (result == null) {
                // Comparison settings can only be read when the task is enabled; otherwise this
                // getter throws.
                if (!executeComparisonTask)
                    throw kotlin.RuntimeException()
                result = ComparisonTaskConfig(
                    serverIP1,
                    serverIP2,
                    getIntConfigValue("comparisonHour"),
                    getIntConfigValue("comparisonMinute"),
                    getIntConfigValue("comparisonSecond"),
                    getLongConfigValue("comparisonTaskInterval"),
                    getIntConfigValue("comparisonNumber"),
                    getIntConfigValue("comparisonInterval")
                )
                _comparisonTaskConfig = result
            }
            return result
        }
    private var _synchronizationTaskConfig: SynchronizationTaskConfig? = null
    val synchronizationTaskConfig: SynchronizationTaskConfig
        get() {
            var result = _synchronizationTaskConfig
            if (result == null) {
                // Built from the two server addresses plus fixed values rather than file settings;
                // the last argument evaluates to 300.
                result = SynchronizationTaskConfig (
                    serverIP1,
                    serverIP2,
                    -1, 0, 0,
                    5 * 60
                )
                _synchronizationTaskConfig = result
            }
            return result
        }

    /**
     * A missing key throws with the key name. Any exception from transform is replaced by a
     * message saying the key must be numeric, and the original cause is dropped.
     */
    private fun getConfigValue(key: String, transform: (String) -> Any?): Any? {
        val value = getConfMap()[key] ?: throw RuntimeException("$key 未在配置文件配置")
        return try {
            transform(value)
        } catch (_: Exception) {
            throw RuntimeException("$key 应配置为数值类型" )
        }
    }
    private fun getStringConfigValue(key: String) = getConfigValue(key, String::toString) as String
    private fun getBoolConfigValue(key: String) = getConfigValue(key, String::toBoolean) as Boolean
    /**
     * Non-numeric text such as "5m" makes Integer.valueOf throw, which getConfigValue turns into
     * its numeric-type error.
     */
    private fun getIntConfigValue(key: String) = getConfigValue(key) { value -> Integer.valueOf(value) } as Int
    private fun getLongConfigValue(key: String) = getConfigValue(key) { value -> java.lang.Long.valueOf(value) } as Long

    private var _confMap: HashMap<String, String>? = null
    private fun getConfMap(): HashMap<String, String> {
        // After the first successful parse the cached map is returned, so later changes to the
        // file are not seen.
        _confMap?.let { return it }

        val confMap: HashMap<String, String> = HashMap()
        val file = Paths.toFile(xmlFilePath)

        if (!file.exists()) {
            throw RuntimeException("${xmlFilePath} not found!")
        }
        Paths.createInputStream(xmlFilePath).use { input ->
            val parser = DOMParser()
            // 禁止加载外部实体与外部 DTD
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            parser.parse(InputSource(input))
            val doc = parser.document
            val root = doc.documentElement
            // 获取node数量
            val nodeList = root.getElementsByTagName("config")
            // getElementsByTagName matches config elements at any depth. Entries without a key
            // attribute are skipped, and a repeated key keeps the value of the last element in
            // document order.
            for (i in 0 until nodeList.length) {
                val ele = (nodeList.item(i) as Element)
                if (ele.getAttribute("key") != "")
                    confMap[ele.getAttribute("key")] = ele.getAttribute("value")
            }
        }
        _confMap = confMap
        return confMap
    }

    public fun addOrUpdateValue(key: String, value: String): Unit {
        val file = Paths.toFile(xmlFilePath)
        if (!file.exists()) {
            throw RuntimeException("${xmlFilePath} not found!")
        }
        var isExist: Boolean = false
        Paths.createInputStream(xmlFilePath).use { input ->
            val parser = DOMParser()
            // 禁止加载外部实体与外部 DTD
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false)
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            // 解析输入流
            parser.parse(InputSource(input))
            val doc = parser.document
            // 得到根节点
            val root = doc.documentElement
            // 获取node数量
            val nodeList = root.getElementsByTagName("config")
            for (i in 0 until nodeList.length) {
                val ele = (nodeList.item(i) as Element)
                val configKey = ele.getAttribute("key")
                if (configKey ==  "") continue
                // Only the first matching element is changed, because the loop breaks there.
                if (configKey == key) {
                    ele.setAttribute("value", value)
                    isExist = true
                    break
                }
            }
            if (!isExist) {
                // When no element matches, a new config element is appended at the end of the
                // root, wrapped in a tab and a newline text node so the file keeps one entry per
                // line.
                root.appendChild(doc.createTextNode("\t"))
                val newParam = doc.createElement( "config")
                newParam.setAttribute("key", key)
                newParam.setAttribute("value", value)
                root.appendChild(newParam)
                root.appendChild(doc.createTextNode("\n"))
            }
            // The whole parsed document is written back over xmlFilePath, not just the changed
            // element.
            save(doc)
        }
    }

    /**
     * 保存文档至文件。
     */
    private fun save(document: Document) {
        val factory = TransformerFactory.newInstance()
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "" )
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "" )
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        // A transformer made without a stylesheet copies the DOM unchanged into the output file.
        val transformer = factory.newTransformer()
        val source = DOMSource(document)
        val result = StreamResult(xmlFilePath)
        transformer.transform(source, result)
    }

    override fun toString(): String {
        val strBuilder = StringBuilder()
        strBuilder.append("\n${synchronizationTaskConfig}")
        // Checking the flag first keeps the throwing comparisonTaskConfig getter from being
        // reached when the task is disabled.
        if (executeComparisonTask)
            strBuilder.append("\n${comparisonTaskConfig}")
        return strBuilder.toString()
    }
}
