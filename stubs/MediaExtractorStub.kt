// Stand-in for the platform's MediaExtractor under Robolectric: JCodec's MP4 demuxer reads the file.
// Only the members StudioVideoSequence calls.
package com.example.lightmx.stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.common.DemuxerTrackMeta.Orientation
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Packet
import org.jcodec.containers.mp4.MP4TrackType
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class MediaExtractorStub {
    private var demuxer: MP4Demuxer? = null
    private var track: AbstractMP4DemuxerTrack? = null
    private var packet: Packet? = null

    /**
     * Only a local file path is read, and only as MP4. The platform method also accepts other
     * sources, such as network URLs.
     */
    @Implementation
    protected fun setDataSource(path: String) {
        demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(File(path)))
    }

    @Implementation
    protected fun getTrackCount(): Int = demuxer!!.tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat {
        val source = demuxer!!.tracks[index]
        // Every track that isn't video is reported with only an "audio/" MIME type, while the
        // platform gives each track's real MIME type and keys.
        if (source.type != MP4TrackType.VIDEO) return MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/" + source.fourcc) }
        val meta = source.meta
        val size = meta.videoCodecMeta.size
        val format = MediaFormat.createVideoFormat("video/avc", size.width, size.height)
        format.setLong(MediaFormat.KEY_DURATION, (meta.totalDuration * 1_000_000).toLong())
        format.setInteger(MediaFormat.KEY_ROTATION, meta.orientation.name.removePrefix("D_").toInt())
        format.setByteBuffer("csd-0", meta.codecPrivate)
        val vui = H264Utils.readSPS(H264Utils.getRawSPS(meta.codecPrivate.duplicate())[0]).vuiParams ?: return format
        if (vui.videoSignalTypePresentFlag) {
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, if (vui.videoFullRangeFlag) MediaFormat.COLOR_RANGE_FULL else MediaFormat.COLOR_RANGE_LIMITED)
        }
        if (vui.colourDescriptionPresentFlag) {
            when (vui.matrixCoefficients) {
                1 -> MediaFormat.COLOR_STANDARD_BT709
                5 -> MediaFormat.COLOR_STANDARD_BT601_PAL
                6 -> MediaFormat.COLOR_STANDARD_BT601_NTSC
                9, 10 -> MediaFormat.COLOR_STANDARD_BT2020
                else -> null
            }?.let { format.setInteger(MediaFormat.KEY_COLOR_STANDARD, it) }
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, when (vui.transferCharacteristics) {
                16 -> MediaFormat.COLOR_TRANSFER_ST2084
                18 -> MediaFormat.COLOR_TRANSFER_HLG
                else -> MediaFormat.COLOR_TRANSFER_SDR_VIDEO
            })
        }
        return format
    }

    @Implementation
    protected fun selectTrack(index: Int) {
        track = demuxer!!.tracks[index]
        packet = track!!.nextFrame()
    }

    /** Only SEEK_TO_PREVIOUS_SYNC: the last keyframe at or before the time. */
    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        val current = track!!
        current.seek(timeUs / 1_000_000.0)
        val frame = current.curFrame
        current.gotoFrame(current.meta.seekFrames.filter { it <= frame }.maxOrNull()?.toLong() ?: 0L)
        packet = current.nextFrame()
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val data = packet?.data?.duplicate() ?: return -1
        buffer.position(offset)
        buffer.put(data)
        buffer.flip()
        return data.limit()
    }

    @Implementation
    protected fun getSampleTime(): Long = packet?.let { (it.ptsD * 1_000_000).toLong() } ?: -1L

    @Implementation
    protected fun advance(): Boolean {
        packet = track?.nextFrame()
        return packet != null
    }

    @Implementation
    protected fun release() {
        demuxer?.close()
        demuxer = null
    }
}
