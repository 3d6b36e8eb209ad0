// Stand-in for a device's video/avc MediaCodec decoder under Robolectric: JCodec's H.264 decoder
// decodes each queued sample into a YUV_420_888 Image. Only the members StudioVideoSequence calls.
package com.example.lightmx.stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer
import java.util.TreeMap

@Implements(MediaCodec::class)
class MediaCodecStub {
    private lateinit var decoder: H264Decoder
    private lateinit var format: MediaFormat
    private var lumaBytes = 0
    private val input = ByteBuffer.allocate(1 shl 20)
    private val decoded = TreeMap<Long, Picture>()
    private var output: Map.Entry<Long, Picture>? = null
    private var inputEnded = false
    private var formatSent = false
    private var endSent = false

    @Implementation
    protected fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
    }

    @Implementation
    protected fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        decoder = H264Decoder.createH264DecoderFromCodecPrivate(format.getByteBuffer("csd-0")!!.duplicate())
        this.format = format
        // Decoded planes cover whole 16×16 macroblocks.
        lumaBytes = (format.getInteger(MediaFormat.KEY_WIDTH) + 15) / 16 * 16 * ((format.getInteger(MediaFormat.KEY_HEIGHT) + 15) / 16 * 16)
    }

    @Implementation
    protected fun start() {
    }

    /** Input is refused while a few decoded frames wait to be taken. */
    @Implementation
    protected fun dequeueInputBuffer(timeoutUs: Long): Int = if (inputEnded || decoded.size >= WAITING_FRAMES) MediaCodec.INFO_TRY_AGAIN_LATER else 0

    @Implementation
    protected fun getInputBuffer(index: Int): ByteBuffer = input

    @Implementation
    protected fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            inputEnded = true
            return
        }
        val planes = arrayOf(ByteArray(lumaBytes), ByteArray(lumaBytes / 4), ByteArray(lumaBytes / 4))
        val data = input.duplicate().apply { position(offset); limit(offset + size) }
        decoder.decodeFrame(data, planes)?.let { decoded[presentationTimeUs] = it }
    }

    /** The format first, then frames in presentation order, then one empty end-of-stream buffer. */
    @Implementation
    protected fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (!formatSent) {
            formatSent = true
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
        }
        if (decoded.size >= WAITING_FRAMES || (inputEnded && decoded.isNotEmpty())) {
            val entry = decoded.pollFirstEntry()
            output = entry
            info.set(0, entry.value.width * entry.value.height * 3 / 2, entry.key, 0)
            return 0
        }
        if (!inputEnded || endSent) return MediaCodec.INFO_TRY_AGAIN_LATER
        endSent = true
        info.set(0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        return 0
    }

    @Implementation
    protected fun getOutputFormat(): MediaFormat = format

    @Implementation
    protected fun getOutputImage(index: Int): Image? = output?.let { (timeUs, picture) -> PictureImage(picture, timeUs) }

    @Implementation
    protected fun releaseOutputBuffer(index: Int, render: Boolean) {
        output = null
    }

    @Implementation
    protected fun stop() {
    }

    @Implementation
    protected fun release() {
        // Only the waiting frames are dropped, and later calls are not refused. The platform codec
        // throws IllegalStateException once it is released.
        decoded.clear()
    }

    private companion object {
        const val WAITING_FRAMES = 4
    }

    /** JCodec's planes hold each sample less 128; the image's planes hold the sample itself. */
    private class PictureImage(private val picture: Picture, private val timeUs: Long) : Image() {
        private val planes = Array(3) { index ->
            val bytes = picture.getPlaneData(index)
            val buffer = ByteBuffer.wrap(ByteArray(bytes.size) { (bytes[it] + 128).toByte() })
            object : Plane() {
                override fun getRowStride() = picture.getPlaneWidth(index)
                override fun getPixelStride() = 1
                override fun getBuffer() = buffer
            }
        }

        init {
            mIsImageValid = true
            val crop = picture.crop
            cropRect = if (crop == null) Rect(0, 0, width, height) else Rect(crop.x, crop.y, crop.x + crop.width, crop.y + crop.height)
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = picture.width
        override fun getHeight() = picture.height
        override fun getTimestamp() = timeUs * 1000
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {
            mIsImageValid = false
        }
    }
}
