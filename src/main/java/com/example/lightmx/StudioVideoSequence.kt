/*
 * Decodes the first video track of a file and, for non-decreasing sample times, returns an RGB
 * byte array holding the color at a fixed set of normalized points, each written at its own byte
 * offset. The constructor validates every input, opens the extractor, seeks to the sync frame at
 * or before the start time and starts a decoder configured for flexible YUV output. sample() pulls
 * frames forward through decodeFrame, which converts each decoded image to RGB with sampleImage,
 * and returns whichever bracketing frame lies nearer the target. readColor tracks the color
 * standard and range used by the conversion. close() releases the decoder and extractor and also
 * runs when construction fails.
 */
package com.example.lightmx

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.Closeable
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * points holds interleaved x,y pairs in 0..1; offsets gives, for each pair, where its three RGB
 * bytes start in each returned array.
 */
class StudioVideoSequence(
    file: File,
    private val points: DoubleArray,
    private val offsets: IntArray,
    private val outputBytes: Int,
    startMs: Long
) : Closeable {
    /**
     * rgb is already converted at decode time, so keeping two frames costs only two small arrays.
     */
    private data class Frame(val timeUs: Long, val rgb: ByteArray)

    private val extractor = MediaExtractor()
    private var codec: MediaCodec? = null
    private var started = false
    private var inputEnded = false
    private var outputEnded = false
    private var durationUs = 0L
    private var rotation = 0
    private var colorStandard = MediaFormat.COLOR_STANDARD_BT709
    private var fullRange = false
    /**
     * previous and next bracket the latest target: next is the first decoded frame at or after it,
     * and previous is the frame decoded just before next.
     */
    private var previous: Frame? = null
    private var next: Frame? = null
    /**
     * Targets may repeat but never go back, because the decoder only moves forward.
     */
    private var lastTargetUs = -1L
    /**
     * Records the crop and plane layout for which yIndices, uIndices and vIndices were computed.
     */
    private var pixelMapKey: List<Int>? = null
    private var yIndices = IntArray(0)
    private var uIndices = IntArray(0)
    private var vIndices = IntArray(0)
    private val info = MediaCodec.BufferInfo()

    init {
        try {
            require(file.isFile && file.length() in 1..134_217_728L)
            // At most 32,768 values, that is 16,384 points.
            require(points.isNotEmpty() && points.size % 2 == 0 && points.size <= 32_768)
            require(points.all { it.isFinite() && it in 0.0..1.0 })
            // One offset per point, and outputBytes holds whole RGB triples, at most 16,384 of
            // them.
            require(offsets.size * 2 == points.size && outputBytes in 3..49_152 && outputBytes % 3 == 0)
            // offset + 2 < outputBytes keeps all three bytes of a triple inside the array.
            require(offsets.all { it >= 0 && it % 3 == 0 && it + 2 < outputBytes })
            // Distinct offsets stop one point from overwriting another.
            require(offsets.toSet().size == offsets.size)
            extractor.setDataSource(file.canonicalPath)
            val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw StudioSequenceUnsupported("No video track")
            val format = extractor.getTrackFormat(trackIndex)
            val width = format.getInteger(MediaFormat.KEY_WIDTH)
            val height = format.getInteger(MediaFormat.KEY_HEIGHT)
            // The pixel count is capped at 16,777,216, for example 4096 x 4096.
            require(width in 1..8192 && height in 1..8192 && width.toLong() * height <= 16_777_216L)
            durationUs = format.getLong(MediaFormat.KEY_DURATION)
            require(durationUs in 1..3_600_000_000L && startMs >= 0 && startMs * 1000 < durationUs)
            rotation = format.integer(MediaFormat.KEY_ROTATION, 0)
            if (rotation !in setOf(0, 90, 180, 270)) throw StudioSequenceUnsupported("Unsupported rotation")
            // This guess from the height stands only until readColor finds a color standard in the
            // format.
            colorStandard = if (height >= 720) MediaFormat.COLOR_STANDARD_BT709 else MediaFormat.COLOR_STANDARD_BT601_NTSC
            readColor(format)
            extractor.selectTrack(trackIndex)
            // Decoding must begin at a sync frame; any frames between it and startMs are decoded
            // and skipped by sample.
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            // The decoder outputs unrotated frames, and sampleImage maps the points through the
            // rotation itself.
            format.setInteger(MediaFormat.KEY_ROTATION, 0)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            try {
                codec!!.configure(format, null, null, 0)
            } catch (_: IllegalArgumentException) {
                throw StudioSequenceUnsupported("Decoder does not support flexible YUV")
            }
            codec!!.start()
            started = true
        } catch (error: Exception) {
            // Releases whatever was opened before rethrowing, since the caller never receives an
            // instance to close.
            close()
            throw error
        }
    }

    fun sample(timeMs: Long): ByteArray {
        require(timeMs in 0..3_600_000L)
        val target = timeMs * 1000
        // Times are in microseconds, so 1500 ms becomes 1,500,000 µs.
        require(target in 0 until durationUs && target >= lastTargetUs)
        lastTargetUs = target
        // One 10-second budget covers all decoding done by this call.
        val deadline = SystemClock.elapsedRealtime() + 10_000
        // Decode until the next frame reaches the target, keeping the last frame before it.
        while (next == null || next!!.timeUs < target) {
            next?.let { previous = it }
            next = decodeFrame(deadline)
            // At end of stream next stays null and previous keeps the last frame, so later calls
            // return that frame.
            if (next == null) break
        }
        val low = previous
        val high = next
        if (low == null) return high?.rgb ?: throw IllegalStateException("Video has no decoded frames")
        if (high == null) return low.rgb
        // Ties go to the earlier frame: with low at 1,000,000, high at 1,040,000 and target
        // 1,020,000, both distances are 20,000, so low is returned.
        return if (abs(target - low.timeUs) <= abs(high.timeUs - target)) low.rgb else high.rgb
    }

    /**
     * Returns the next frame carrying image data, or null once the output end of stream has been
     * seen.
     */
    private fun decodeFrame(deadline: Long): Frame? {
        val decoder = codec ?: throw IllegalStateException("Decoder closed")
        while (!outputEnded) {
            if (SystemClock.elapsedRealtime() >= deadline) throw IllegalStateException("Video decoder timed out")
            // Feed up to 8 input samples per round without waiting.
            var queued = 0
            while (queued < 8 && !inputEnded) {
                val input = decoder.dequeueInputBuffer(0L)
                if (input < 0) break
                val buffer = decoder.getInputBuffer(input) ?: throw IllegalStateException("Missing input buffer")
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) {
                    // An empty buffer carries the end-of-stream flag, and inputEnded keeps it from
                    // being queued twice.
                    decoder.queueInputBuffer(input, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputEnded = true
                } else {
                    decoder.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                    extractor.advance()
                }
                queued++
            }
            // Waits up to 5 ms for output so the loop can keep feeding input and checking the
            // deadline.
            val output = decoder.dequeueOutputBuffer(info, 5000L)
            when {
                // A format change may switch the color standard or range, or reject HDR, before
                // the next frame is converted.
                output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> readColor(decoder.outputFormat)
                output >= 0 -> {
                    // The end-of-stream flag can arrive with a final frame, so it is recorded
                    // before that frame is returned.
                    outputEnded = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    try {
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val image = decoder.getOutputImage(output)
                                ?: throw StudioSequenceUnsupported("Decoder does not expose YUV images")
                            // use closes the image before the return completes, and the finally
                            // block then hands the buffer back to the decoder.
                            image.use { return Frame(info.presentationTimeUs, it.sampleImage()) }
                        }
                    } finally {
                        decoder.releaseOutputBuffer(output, false)
                    }
                }
            }
        }
        return null
    }

    private fun Image.sampleImage(): ByteArray {
        if (format != ImageFormat.YUV_420_888 || planes.size != 3) {
            throw StudioSequenceUnsupported("Unsupported decoder pixel layout")
        }
        val crop = cropRect
        require(crop.width() > 0 && crop.height() > 0)
        val rgb = ByteArray(outputBytes)
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer
        // The sample indices only need recomputing when the crop or plane layout changes.
        val key = listOf(crop.left, crop.top, crop.width(), crop.height()) + planes.indices.flatMap { index ->
            listOf(
                planes[index].rowStride,
                planes[index].pixelStride,
                planes[index].buffer.position(),
                planes[index].buffer.limit()
            )
        }
        // Rebuilding the maps only on a layout change saves recomputing every point's offsets on
        // each frame.
        if (key != pixelMapKey) {
            yIndices = IntArray(offsets.size)
            uIndices = IntArray(offsets.size)
            vIndices = IntArray(offsets.size)
            for (index in offsets.indices) {
                val rawX = points[index * 2]
                val rawY = points[index * 2 + 1]
                // Map display coordinates back onto the unrotated decoder frame.
                val x = when (rotation) {
                    90 -> rawY
                    180 -> 1.0 - rawX
                    270 -> 1.0 - rawY
                    else -> rawX
                }
                val y = when (rotation) {
                    90 -> 1.0 - rawX
                    180 -> 1.0 - rawY
                    270 -> rawX
                    else -> rawY
                }
                // Scaling by width - 1 maps 0.0 to the first column and 1.0 to the last; with a
                // crop width of 1920, x = 0.5 gives round(959.5) = 960.
                val pixelX = crop.left + (x * (crop.width() - 1)).roundToInt()
                val pixelY = crop.top + (y * (crop.height() - 1)).roundToInt()
                val y0 = yBuffer.position() + planes[0].rowStride * pixelY + planes[0].pixelStride * pixelX
                // Chroma planes are subsampled 2 x 2, so pixel coordinates are halved.
                val u00 = uBuffer.position() + planes[1].rowStride * (pixelY / 2) + planes[1].pixelStride * (pixelX / 2)
                val v00 = vBuffer.position() + planes[2].rowStride * (pixelY / 2) + planes[2].pixelStride * (pixelX / 2)
                // Bounds are checked once here, so the per-frame loop can read the buffers without
                // further checks.
                if (
                    y0 !in yBuffer.position() until yBuffer.limit() ||
                    u00 !in uBuffer.position() until uBuffer.limit() ||
                    v00 !in vBuffer.position() until vBuffer.limit()
                ) throw StudioSequenceUnsupported("Invalid YUV stride")
                yIndices[index] = y0
                uIndices[index] = u00
                vIndices[index] = v00
            }
            pixelMapKey = key
        }
        // The four values are the V weight for red, the U and V weights for green, and the U
        // weight for blue; any other standard uses the BT.601 set.
        val coefficients = when (colorStandard) {
            MediaFormat.COLOR_STANDARD_BT709 -> doubleArrayOf(1.5748, -0.187324, -0.468124, 1.8556)
            MediaFormat.COLOR_STANDARD_BT2020 -> doubleArrayOf(1.4746, -0.164553, -0.571353, 1.8814)
            else -> doubleArrayOf(1.402, -0.344136, -0.714136, 1.772)
        }
        for (index in offsets.indices) {
            val luma = yBuffer.get(yIndices[index]).toInt() and 0xff
            val u = (uBuffer.get(uIndices[index]).toInt() and 0xff) - 128
            val v = (vBuffer.get(vIndices[index]).toInt() and 0xff) - 128
            // Limited-range samples are expanded to the full 0..255 scale.
            val y = if (fullRange) luma.toDouble() else (luma - 16) * 255.0 / 219.0
            val uValue = if (fullRange) u.toDouble() else u * 255.0 / 224.0
            val vValue = if (fullRange) v.toDouble() else v * 255.0 / 224.0
            val offset = offsets[index]
            // Results are rounded and clamped, so out-of-gamut colors saturate at 0 or 255 instead
            // of wrapping.
            rgb[offset] = (y + coefficients[0] * vValue).roundToInt().coerceIn(0, 255).toByte()
            rgb[offset + 1] = (y + coefficients[1] * uValue + coefficients[2] * vValue).roundToInt().coerceIn(0, 255).toByte()
            rgb[offset + 2] = (y + coefficients[3] * uValue).roundToInt().coerceIn(0, 255).toByte()
        }
        return rgb
    }

    /**
     * Throws for HLG or ST 2084 transfer; otherwise a key the format lacks keeps its current
     * value.
     */
    private fun readColor(format: MediaFormat) {
        val transfer = format.integer(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
        if (transfer == MediaFormat.COLOR_TRANSFER_HLG || transfer == MediaFormat.COLOR_TRANSFER_ST2084) {
            throw StudioSequenceUnsupported("HDR requires the compatibility decoder")
        }
        colorStandard = format.integer(MediaFormat.KEY_COLOR_STANDARD, colorStandard)
        fullRange = format.integer(
            MediaFormat.KEY_COLOR_RANGE,
            if (fullRange) MediaFormat.COLOR_RANGE_FULL else MediaFormat.COLOR_RANGE_LIMITED
        ) == MediaFormat.COLOR_RANGE_FULL
    }

    /**
     * Supplies a fallback for keys the format lacks.
     */
    private fun MediaFormat.integer(key: String, fallback: Int): Int = if (containsKey(key)) getInteger(key) else fallback

    override fun close() {
        // codec is cleared first, so a second close skips the decoder; the extractor release is
        // repeated, with its exceptions ignored.
        val decoder = codec
        codec = null
        if (decoder != null) {
            try {
                // stop() runs only after a successful start(); release() always follows.
                if (started) decoder.stop()
            } catch (_: Exception) {
            }
            try {
                decoder.release()
            } catch (_: Exception) {
            }
        }
        try {
            extractor.release()
        } catch (_: Exception) {
        }
        // Dropping the cached frames lets their RGB arrays be collected.
        previous = null
        next = null
        started = false
    }
}
