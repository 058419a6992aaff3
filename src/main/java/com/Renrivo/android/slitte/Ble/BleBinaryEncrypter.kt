/*
 * Encodes a BleCommand into a byte array for the BLE device. The layout is a prefix byte, a
 * command byte and a flags byte, followed by the Wi-Fi section and then the LAN section. A flags
 * byte with no bits set is written first as a placeholder and overwritten once the sections are
 * known. Bit 0 marks Wi-Fi and bit 1 marks LAN.
 */
package com.Renrivo.android.slitte.Ble

import com.Renrivo.android.chayns.calls.data.BleCommand
import com.renrivo.utilities.logger.Log
import java.net.InetAddress
import java.security.InvalidParameterException

class BleBinaryEncrypter {
    companion object {
        private val TAG = BleBinaryEncrypter::class.java.simpleName
        /**
         * This is always the first byte of every encoded command.
         */
        val BLE_CMD_PREFIX_BYTE: Byte = 1

        fun setBit(bitPos: Int): Byte {
            return (1 shl bitPos).toByte()
        }

        fun parseBleCommandToBinary(cmd: BleCommand): ByteArray {
            try {
                val res = ArrayList<Byte>()
                res.add(BLE_CMD_PREFIX_BYTE)
                res.add(cmd.command.toByte())
                var bleBitConfig: Byte = 0
                // This reserves index 2 for the flags, which are written back at the end.
                res.add(bleBitConfig)
                if (cmd.wifiConfiguration != null) {
                    // A plain assignment is enough because this is the first bit that can be set.
                    bleBitConfig = setBit(0)
                    res.add(cmd.wifiConfiguration.security.toByte())
                    addStringWithLength(res, cmd.wifiConfiguration.ssid)
                    addStringWithLength(res, cmd.wifiConfiguration.key)
                    addStringWithLength(res, cmd.wifiConfiguration.username)
                    addStringWithLength(res, cmd.wifiConfiguration.password)
                }
                if (cmd.lanConfiguration != null) {
                    // This ORs the bit in, keeping bit 0 if Wi-Fi was added.
                    bleBitConfig = BleBinaryDecrypter.setBit(bleBitConfig, 1)
                    var lanBitConfig: Byte = 0
                    if (cmd.lanConfiguration.isActiveDhcp) {
                        lanBitConfig = BleBinaryDecrypter.setBit(lanBitConfig, 0)
                    }
                    res.add(lanBitConfig)
                    // With DHCP off, four 4-byte addresses follow in the order IP, gateway, DNS,
                    // subnet. Example: command 5 with only DHCP LAN encodes as [1, 5, 2, 1].
                    if (!cmd.lanConfiguration.isActiveDhcp) {
                        addIp(res, cmd.lanConfiguration.ipAddress)
                        if (cmd.lanConfiguration.defaultGateway.isNullOrEmpty()) {
                            addEmptyIp(res)
                        } else {
                            addIp(res, cmd.lanConfiguration.defaultGateway)
                        }
                        addIp(res, cmd.lanConfiguration.dnsServer)
                        addIp(res, cmd.lanConfiguration.subnetMask)
                    }
                }
                res[2] = bleBitConfig
                return res.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e, "failed to encrypt ble command")
                // Any failure, such as an unresolvable address, reaches the caller as
                // InvalidParameterException.
                throw InvalidParameterException()
            }
        }

        fun addStringWithLength(res: ArrayList<Byte>, strToAdd: String?) {
            strToAdd?.let {
                res.add(it.length.toByte())
                for (i in it.indices) {
                    res.add(it[i].code.toByte())
                }
            } ?: run {
                res.add(0)
            }
        }

        fun addIp(res: ArrayList<Byte>, ip: String) {
            val bytes = ipStringToBytes(ip)
            res.add(bytes[0])
            res.add(bytes[1])
            res.add(bytes[2])
            res.add(bytes[3])
        }

        fun addEmptyIp(res: ArrayList<Byte>) {
            res.add(0)
            res.add(0)
            res.add(0)
            res.add(0)
        }

        /**
         * Returns the first four bytes of the resolved address
         */
        fun ipStringToBytes(ipString: String): ByteArray {
            // A literal address is parsed directly, but a host name triggers a lookup. An IPv6
            // result has 16 bytes, and only the first 4 are kept.
            val addr = InetAddress.getByName(ipString)
            val bytes = ByteArray(4)
            for ((i, b) in addr.address.withIndex()) {
                if (i < 4) {
                    bytes[i] = b
                }
            }
            return bytes
        }
    }
}
