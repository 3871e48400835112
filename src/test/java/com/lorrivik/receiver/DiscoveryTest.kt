/*
 * Checks the network service registrations the channel asks for. Google Cast, AirPlay and RAOP
 * services are read back from the shadow NsdManager through the registration listeners the app
 * keeps, checked for name, type, port and TXT records, and removed again on unregister. The last
 * test feeds DACP discoveries to the listener an AirPlay session starts. It checks that they are
 * resolved one at a time and that each result answers airGetMusicControlAddInfo.
 */
package com.lorrivik.receiver

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.lorrivik.receiver.control.airplay.DNSSDController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest : AppTestBase() {
    /**
     * A getter rather than a stored value, because the activity only exists once startApp has run.
     */
    private val nsd get() = shadowOf(activity.getSystemService(NsdManager::class.java))

    /**
     * TXT values are raw bytes; turning them into strings lets them be compared with expected
     * text.
     */
    private fun txt(info: NsdServiceInfo) = info.attributes.mapValues { String(it.value) }

    @Test
    fun googleCastServiceIsRegisteredAndRemoved() {
        call("googleDnssdInit", "deviceName" to "Living TV", "modelName" to "M1", "uuid" to "ab-cd-ef", "port" to 8009)
        val listener = field(field(plugin.googleReceiver, "dnssdCtrl")!!, "mDnsListener") as NsdManager.RegistrationListener
        val info = nsd.getRegisteredServiceInfo(listener)!!
        assertEquals("Living TV", info.serviceName)
        // Only the prefix of the service type is checked, so anything after it does not matter.
        assertTrue(info.serviceType.startsWith("_googlecast._tcp"))
        assertEquals(8009, info.port)
        val records = txt(info)
        // The uuid's dashes are dropped: ab-cd-ef becomes abcdef in both id and cd.
        assertEquals(listOf("abcdef", "abcdef", "Living TV", "M1"), listOf("id", "cd", "fn", "md").map { records[it] })
        assertEquals("/setup/icon.png", records["ic"])

        // Unregistering removes the service, so the listener no longer maps to one.
        assertEquals(true, call("googleDnssdUnregister").value)
        assertNull(nsd.getRegisteredServiceInfo(listener))
    }

    @Test
    fun airplayAndRaopServicesAreRegisteredAndRemoved() {
        call("airDnssdInit", "deviceName" to "TV", "fakeMacAddr" to "AA:BB:CC:DD:EE:FF")
        call("airDnssdRegisterAirplay", "port" to 7000)
        call("airDnssdRegisterRaop", "port" to 7001)
        // DNSSDController is an object, so its two listeners are read straight from it.
        val airListener = field(DNSSDController, "airplayListener") as NsdManager.RegistrationListener
        val raopListener = field(DNSSDController, "raopListener") as NsdManager.RegistrationListener

        val air = nsd.getRegisteredServiceInfo(airListener)!!
        assertEquals("TV", air.serviceName)
        assertTrue(air.serviceType.startsWith("_airplay._tcp"))
        assertEquals(7000, air.port)
        assertEquals(listOf("AA:BB:CC:DD:EE:FF", DNSSDController.AIRPLAY_FT, "AppleTV2,1", DNSSDController.AIRPLAY_PK),
            listOf("deviceid", "features", "model", "pk").map { txt(air)[it] })

        val raop = nsd.getRegisteredServiceInfo(raopListener)!!
        // The RAOP name is the MAC address without colons, then @, then the device name:
        // AA:BB:CC:DD:EE:FF and TV give AABBCCDDEEFF@TV.
        assertEquals("AABBCCDDEEFF@TV", raop.serviceName)
        assertTrue(raop.serviceType.startsWith("_raop._tcp"))
        // sr is the audio sample rate, 44100.
        assertEquals(listOf(DNSSDController.AIRPLAY_FT, DNSSDController.AIRPLAY_SRCVERS, "44100"),
            listOf("ft", "vs", "sr").map { txt(raop)[it] })

        // One unregister call removes both services.
        assertEquals(true, call("airDnssdUnregister").value)
        assertNull(nsd.getRegisteredServiceInfo(airListener))
        assertNull(nsd.getRegisteredServiceInfo(raopListener))
    }

    @Test
    fun dacpServicesAreResolvedOneAfterAnother() {
        val session = addAirplay()
        session.onSetup("phone", "model", "10.0.0.2", "1")
        val id = field(session, "sessionId")
        // onSetup started exactly one DACP discovery.
        val discovery = nsd.getDiscoveryListeners("_dacp._tcp.")!!.single()

        val first = NsdServiceInfo().apply { serviceName = "iTunes_1"; serviceType = "_dacp._tcp" }
        val second = NsdServiceInfo().apply { serviceName = "iTunes_2"; serviceType = "_dacp._tcp" }
        discovery.onServiceFound(first)
        discovery.onServiceFound(second)
        // The second service waits: nothing resolves it while the first resolve is open.
        assertTrue(nsd.getResolveListeners(second).isNullOrEmpty())

        // Finishing the first resolve lets the second one start.
        nsd.getResolveListeners(first)!!.single().onServiceResolved(first.apply {
            host = InetAddress.getByName("10.0.0.7"); port = 3689
        })
        // The answer is JSON with the host under 0 and the port, as a string, under 1.
        assertEquals("""{"0":"10.0.0.7","1":"3689"}""", call("airGetMusicControlAddInfo", "sessionId" to id).value)
        nsd.getResolveListeners(second)!!.single().onServiceResolved(second.apply {
            host = InetAddress.getByName("10.0.0.8"); port = 3690
        })
        // The newer resolve replaces the earlier address.
        assertEquals("""{"0":"10.0.0.8","1":"3690"}""", call("airGetMusicControlAddInfo", "sessionId" to id).value)

        session.onTearDown()
        // Tearing the session down stops its DACP discovery.
        assertTrue(nsd.getDiscoveryListeners("_dacp._tcp.").isNullOrEmpty())
    }
}
