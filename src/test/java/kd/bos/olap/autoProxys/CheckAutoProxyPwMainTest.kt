/*
 * Feeds a user name and password to CheckAutoProxyPwMain through System.in, then reads the
 * credentials back from the configuration that StandIns wrote.
 */
package kd.bos.olap.autoProxys

import java.io.ByteArrayInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CheckAutoProxyPwMainTest {
    @Test
    fun `typed credentials are written back once both servers accept them, and cleared when one refuses`() {
        val standIns = StandIns()
        System.setIn(ByteArrayInputStream("$USER\n$PASSWORD\n".toByteArray()))
        CheckAutoProxyPwMain.main(arrayOf())
        // What is stored is the salted hash STORED_PASSWORD, not the typed password.
        assertEquals(Pair(USER, STORED_PASSWORD), ConfigManager(standIns.conf).user)

        // guest is added to server1's users only, so the expected exception and the empty pair
        // rely on the other server not knowing it.
        standIns.server1.data.users["guest"] = "guest#1"
        System.setIn(ByteArrayInputStream("guest\nguest#1\n".toByteArray()))
        assertThrows<RuntimeException> { CheckAutoProxyPwMain.main(arrayOf()) }
        assertEquals(Pair("", ""), ConfigManager(standIns.conf).user)
    }
}
