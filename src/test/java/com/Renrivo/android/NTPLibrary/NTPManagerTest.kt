package com.Renrivo.android.NTPLibrary

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class NTPManagerTest {

    /** a loopback NTP server whose clock runs [aheadSeconds] ahead of this machine */
    private fun startServer(aheadSeconds: Long): DatagramSocket {
        val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // Answers one request only.
        thread(isDaemon = true) {
            val buffer = ByteArray(48)
            val request = DatagramPacket(buffer, buffer.size)
            socket.receive(request)
            // Adds the seconds from the NTP epoch to the Unix epoch.
            val ntpSeconds = System.currentTimeMillis() / 1000 + aheadSeconds + 2208988800L
            val answer = ByteArray(48)
            answer[0] = 0x1C // version 3, server mode
            // Transmit timestamp seconds, big-endian at bytes 40..43; the fraction stays 0.
            for (i in 0..3) answer[40 + i] = (ntpSeconds shr (24 - 8 * i)).toByte()
            socket.send(DatagramPacket(answer, answer.size, request.socketAddress))
        }
        return socket
    }

    @Test
    fun serverTimeGivesTheDifferenceAndNoAnswerFallsBackToLocal() {
        val ntp = NTPManager.getInstance()
        ntp.setHost("127.0.0.1")

        startServer(aheadSeconds = 100).use { server ->
            ntp.setPort(server.localPort)
            assertEquals(NTPManager.NTPSTATE.SERVER, ntp.getTime())
            // 98..100 allows for whole-second truncation and the round trip.
            assertTrue("diff " + ntp.model.diff, ntp.model.diff in 98..100)
        }

        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { silent ->
            ntp.setPort(silent.localPort)
            // This socket is bound but never answers, so no reply comes and LOCAL is expected.
            assertEquals(NTPManager.NTPSTATE.LOCAL, ntp.getTime())
        }
    }
}
