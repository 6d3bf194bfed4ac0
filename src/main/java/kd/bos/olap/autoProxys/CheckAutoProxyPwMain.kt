/*
 * Checks that one username and password can log into both synchronization servers listed in
 * conf/autoProxyConf.xml under the working directory, and asks for them when the file lacks
 * either. The credentials go through OlapServerHelper.login to each server. Only newly entered
 * ones are written back to the file. Any failure other than a connection error blanks both stored
 * entries.
 */
package kd.bos.olap.autoProxys

import java.net.ConnectException

import kd.bos.olapServer2.common.Paths
import kd.bos.security.utils.SecurityUtils
import kotlin.system.exitProcess

object CheckAutoProxyPwMain {
    private val autoProxyConfXmlPath: String = Paths.get (
        System.getProperty("user.dir"),
        "conf",
        "autoProxyConf.xml"
    ).toString ()
    /**
     * Built on first use of the object, so a missing file or a missing serverIP1 or serverIP2 key
     * fails before main does anything else.
     */
    private val configManager: ConfigManager = ConfigManager(autoProxyConfXmlPath)

    @JvmStatic
    fun main(args: Array<String>) {
        val username: String
        var password: String
        val (confUsername, confPassword) = configManager.user
        val completeInfo = !(confUsername.isNullOrBlank () || confPassword.isNullOrBlank ())
        if (completeInfo) {
            username = confUsername!!
            password = confPassword!!
        } else {
            println("==============================================================================================")
            println("请配置访问主服务器和从服务器的用户名与密码，我们要求主和从拥有同样的用户名和密码")
            println("请输入用户名：")
            username = readLine () ?: ""
            println("请输入密码：")
            // When System.console() is null, the password is read as an ordinary visible line;
            // otherwise the char array from readPassword is joined back into a String.
            password = System.console()?.readPassword()?.joinToString("") ?: (readLine () ?: "")

            if (username.isBlank () || password.isBlank ()) {
                println("用户名或密码不能为空，请重新输入。")
                exitProcess(1)
            }
            // Only freshly typed passwords are hashed here. The value saved below is this hash, so
            // the config branch passes the stored value to login unchanged.
            password = SecurityUtils.sha512Hash("$username:$password", username)
        }
        try {
            val server1 = OlapServerHelper(configManager.synchronizationTaskConfig.synchronizationServer1)
            val server2 = OlapServerHelper(configManager.synchronizationTaskConfig.synchronizationServer2)
            val token1 = server1.login(username, password)
            val token2 = server2.login(username, password)
            // A failed require lands in the Throwable handler, so mismatched tokens also clear the
            // stored credentials.
            require (token1 == token2 && token1.startsWith("Basic ")) { "无法同时访问主服务器和从服务器" }
        } catch (ex: ConnectException) {
            throw ex
        } catch (ex: Throwable) {
            configManager.addOrUpdateValue("username", "")
            configManager.addOrUpdateValue("password", "")
            throw RuntimeException("使用当前用户名与密码无法连接服务器，请重新尝试", ex)
        }
        if (!completeInfo) {
            configManager.addOrUpdateValue("username", username)
            configManager.addOrUpdateValue("password", password)
        }
    }
}
