// Stand-in for the security library's SecurityUtils: a salted SHA-512 hash from the JDK.
package kd.bos.security.utils

import java.security.MessageDigest

object SecurityUtils {
    fun sha512Hash(source: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-512").digest((salt + source).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
