package com.Renrivo.android.NTPLibrary;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client: the difference between the time of an NTP server and the device clock
 */
public class NTPManager {

    public enum NTPSTATE { SERVER, LOCAL }

    /** the last answer: server time minus device time, in seconds */
    public static class NTPModel {
        private long m_lDiff;

        public long getDiff() {
            return m_lDiff;
        }
    }

    /**
     * Seconds between the NTP epoch (1900) and the Unix epoch (1970).
     */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private static final int TIMEOUT_MS = 5000;

    /**
     * One shared instance, so setHost and setPort affect every caller.
     */
    private static NTPManager INSTANCE;

    private String m_strHost = "pool.ntp.org";
    private int m_iPort = 123;
    private final NTPModel m_model = new NTPModel();

    public static synchronized NTPManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NTPManager();
        }
        return INSTANCE;
    }

    public void setHost(String host) {
        m_strHost = host;
    }

    public void setPort(int port) {
        m_iPort = port;
    }

    public NTPModel getModel() {
        return m_model;
    }

    /**
     * Asks the server (blocking); SERVER if it answered and the model holds its difference, else LOCAL.
     */
    public NTPSTATE getTime() {
        // Blocks up to TIMEOUT_MS on receive. Any failure, including timeout or an unknown host,
        // yields LOCAL and leaves the previous difference in the model.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            // 48 bytes is the NTP packet size. The same buffer receives the answer.
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // version 3, client mode
            InetAddress address = InetAddress.getByName(m_strHost);
            long sent = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, address, m_iPort));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long received = System.currentTimeMillis();

            // Transmit timestamp at offset 40. Half the round trip is added assuming symmetric
            // delay: sent 1000, received 1200 adds 100 ms.
            long serverMs = readTimestamp(buffer, 40) + (received - sent) / 2;
            // Integer division truncates toward zero: -1999 ms becomes -1 s.
            m_model.m_lDiff = (serverMs - received) / 1000;
            return NTPSTATE.SERVER;
        } catch (Exception e) {
            return NTPSTATE.LOCAL;
        }
    }

    /** NTP timestamp at offset (seconds since 1900 and fraction) in ms since 1970 */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            // The masks keep each byte unsigned, so both 32-bit fields are read as unsigned
            // values.
            seconds = (seconds << 8) | (buffer[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xFF);
        }
        // The fraction counts 2^-32 s: 0x80000000 gives 500 ms. fraction * 1000 stays well within
        // long range.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
