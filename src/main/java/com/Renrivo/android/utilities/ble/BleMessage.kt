/*
 * Splits bytes into numbered chunks for sending and puts received chunks back together. A chunk is
 * an identifier byte, then a byte with the 1-based chunk number in its low seven bits and 0x80 set
 * on the last chunk, then up to 18 data bytes. Send with nextChunk; receive with addChunk into the
 * maximum-size buffer from the no-argument constructor.
 */
package com.renrivo.android.utilities.ble

import kotlin.experimental.or
import kotlin.math.min

class BleMessage(private val data: ByteArray) {
    companion object {
        const val identifier: Byte = 3
        private const val chunkSize = 18
        /***
         * max total size is 127 chunks (0x7F) * 18 byte = 2286
         */
        private const val maxSize = 2286

        @JvmStatic
        fun getChunkNo(chunk: ByteArray): Int {
            if (chunk.size < 2) {
                return 0
            }
            return chunk[1].toInt() and 0x7F
        }

        @JvmStatic
        fun isLastChunk(chunk: ByteArray): Boolean {
            if (chunk.size < 2) {
                return false
            }
            return ((chunk[1].toInt() and 0x80) != 0)
        }
    }

    private var readChunks = 0
    private var written = 0
    private val receivedChunks = mutableSetOf<Int>()
    private var messageSize = 0

    var isAllRead = false
        private set

    constructor() : this(ByteArray(maxSize))

    init {
        if (data.size > maxSize) {
            throw Exception("The maximum message size is $maxSize")
        }
    }

    fun addChunk(chunk: ByteArray): Boolean {
        if (chunk.size < 2) {
            return false
        }
        if (chunk.size - 2 > chunkSize) {
            return false
        }
        if (chunk[0] != identifier) {
            return false
        }
        val chunkNo = getChunkNo(chunk)
        if (chunkNo < 1 || (chunkNo - 1) * chunkSize + (chunk.size - 2) > data.size) {
            return false
        }
        var readPos = 2
        var writePos = (chunkNo - 1) * chunkSize
        if (isLastChunk(chunk)) {
            messageSize = (chunkNo - 1) * chunkSize + (chunk.size - 2)
        }
        // Duplicate chunks are copied again but not counted. So written equals messageSize only
        // once every distinct chunk has arrived, in any order, and messageSize stays 0 until the
        // last chunk comes. Example: chunk 1 with 18 bytes, then chunk 0x82 with 2 bytes, sets
        // messageSize to 20 and returns true.
        val isNewChunk = receivedChunks.add(chunkNo)
        while (writePos < (chunkNo - 1) * chunkSize + (chunk.size - 2)) {
            data[writePos++] = chunk[readPos++]
            if (isNewChunk) {
                written++
            }
        }
        return written > 0 && written == messageSize
    }

    fun nextChunk(): ByteArray {
        // Example: 20 bytes first give a 20-byte chunk numbered 1. Then remaining is 2, which
        // gives a 4-byte chunk flagged 0x82, after which isAllRead is true.
        val remaining = data.size - readChunks * chunkSize

        val chunk = ByteArray(min(remaining + 2, chunkSize + 2))
        var readPos = readChunks++ * chunkSize
        chunk[0] = identifier
        chunk[1] = readChunks.toByte()
        println("$readPos - $remaining")
        if (remaining <= chunkSize) {
            chunk[1] = chunk[1] or (0x80).toByte()
        }
        var writePos = 2
        while (writePos < chunk.size) {
            chunk[writePos++] = data[readPos++]
        }
        isAllRead = isLastChunk(chunk)
        return chunk
    }

    fun getData(): ByteArray {
        // This stays 0 until a last chunk is received, so an instance used only for sending also
        // gets a single zero byte.
        if(messageSize == 0) {
            return byteArrayOf(0)
        }
        return data.sliceArray(0 until messageSize)
    }
}
