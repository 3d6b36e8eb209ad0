/*
 * Tests StudioVideoSequence under Robolectric against small MP4 files in
 * src/test/resources/videos. Each test builds a sequence through open, which by default reads one
 * centre point, writes its R,G,B at byte 0 of a 3-byte output and starts at 0 ms. Each test then
 * checks the returned bytes with assertColors. The tests cover refused arguments, starting at the
 * keyframe before the start time, packing points at their offsets, closing, nearest-frame sampling
 * that only moves forward, rotation, colour tags and refused videos.
 */
package com.example.lightmx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StudioVideoSequenceTest {
    /**
     * Colours are R,G,B values in 0..255, as assertColors reads the output bytes.
     */
    private val red = intArrayOf(200, 30, 30)
    private val green = intArrayOf(30, 200, 30)
    private val blue = intArrayOf(30, 30, 200)
    private val white = intArrayOf(220, 220, 220)

    // colors.mp4: 32×32 at 25 fps, one solid colour a frame, keyframes at 0 and 160 ms, 320 ms long.
    private val colors = listOf(red, green, blue, intArrayOf(200, 200, 30), intArrayOf(30, 200, 200), intArrayOf(200, 30, 200), white, intArrayOf(40, 40, 40))
    /**
     * One x,y point given as fractions of the frame's width and height.
     */
    private val center = doubleArrayOf(0.5, 0.5)

    // The quadrants, left to right then top to bottom.
    private val corners = doubleArrayOf(0.25, 0.25, 0.75, 0.25, 0.25, 0.75, 0.75, 0.75)

    private fun video(name: String) = File("src/test/resources/videos/$name.mp4")

    /**
     * Each point takes two entries in points and one in offsets, and writes 3 bytes starting at
     * its offset inside an output of outputBytes.
     */
    private fun open(name: String, points: DoubleArray = center, offsets: IntArray = intArrayOf(0), outputBytes: Int = 3, startMs: Long = 0) =
        StudioVideoSequence(video(name), points, offsets, outputBytes, startMs)

    /**
     * A null colour marks a 3-byte slot that no point writes, and it must read exactly 0.
     */
    private fun assertColors(bytes: ByteArray, vararg expected: IntArray?) {
        assertEquals(expected.size * 3, bytes.size)
        expected.forEachIndexed { index, color ->
            for (channel in 0..2) {
                val actual = bytes[index * 3 + channel].toInt() and 0xff
                // Written bytes may differ from the expected channel by up to 6; unwritten bytes
                // get a tolerance of 0.
                assertEquals("byte ${index * 3 + channel}", (color?.get(channel) ?: 0).toDouble(), actual.toDouble(), if (color == null) 0.0 else 6.0)
            }
        }
    }

    @Test
    fun argumentRulesRefuseBadInput() {
        // These cases include a missing file, an odd number of coordinates, a coordinate of 1.5,
        // an offset of 3 whose bytes run past a 3-byte output, two points sharing offset 3, and a
        // start at 320 ms, which is the end of colors.mp4.
        val refused = listOf<() -> Unit>(
            { open("missing") },
            { open("colors", points = doubleArrayOf(0.5, 0.5, 0.5)) },
            { open("colors", points = doubleArrayOf(0.5, 1.5)) },
            { open("colors", offsets = intArrayOf(1), outputBytes = 6) },
            { open("colors", offsets = intArrayOf(3)) },
            { open("colors", points = corners.copyOf(4), offsets = intArrayOf(3, 3), outputBytes = 6) },
            { open("colors", outputBytes = 4) },
            { open("colors", startMs = 320) }
        )
        // The message names the case index, so a failure shows which lambda was not refused.
        refused.forEachIndexed { index, build -> assertThrows("case $index", IllegalArgumentException::class.java) { build() } }
    }

    @Test
    fun openStartsDecodingAtTheKeyframeBeforeStart() {
        // The keyframes are at 0 and 160 ms, so a start of 200 ms decodes from 160 ms, which is
        // frame 4 at 40 ms a frame.
        open("colors", startMs = 200).use { sequence ->
            // The first frame decoded is the keyframe at 160 ms, so an earlier time gets it.
            assertColors(sequence.sample(120), colors[4])
            // 200 ms is exactly frame 5 (200 / 40).
            assertColors(sequence.sample(200), colors[5])
        }
    }

    @Test
    fun samplePacksEachPointAtItsOffset() {
        // The centre point writes bytes 6..8 and the point at (0.1, 0.9) writes bytes 0..2. Both
        // read red because frame 0 is one solid colour, and bytes 3..5 and 9..11 stay 0.
        open("colors", points = doubleArrayOf(0.5, 0.5, 0.1, 0.9), offsets = intArrayOf(6, 0), outputBytes = 12).use { sequence ->
            assertColors(sequence.sample(0), red, null, red, null)
        }
    }

    @Test
    fun closeReleasesTheDecoder() {
        val sequence = open("colors")
        sequence.sample(0)
        sequence.close()
        // Sampling after close fails with an IllegalStateException. The second close below must
        // not throw.
        assertEquals("Decoder closed", assertThrows(IllegalStateException::class.java) { sequence.sample(40) }.message)
        sequence.close()
    }

    @Test
    fun sampleTakesTheNearestFrameAndOnlyMovesForward() {
        open("colors").use { sequence ->
            assertColors(sequence.sample(60), colors[1])
            assertColors(sequence.sample(61), colors[2])
            // 230 ms is 30 from frame 5 (200) but 10 from frame 6 (240).
            assertColors(sequence.sample(230), colors[6])
            // Frame 7 at 280 ms is the last one, so 319 ms still gets it.
            assertColors(sequence.sample(319), colors[7])
            // Asking for the same time again is allowed.
            assertColors(sequence.sample(319), colors[7])
            // 300 ms is earlier than the last sample time of 319, so the sequence refuses it.
            assertThrows(IllegalArgumentException::class.java) { sequence.sample(300) }
        }
    }

    @Test
    fun pointsFollowTheRotation() {
        // The corners are read in the order top-left, top-right, bottom-left, bottom-right.
        open("quadrants", corners, intArrayOf(0, 3, 6, 9), 12).use { assertColors(it.sample(0), red, green, blue, white) }
        // The expected order is the quadrants turned a quarter turn clockwise. For example, blue
        // moves from bottom-left to top-left, so points are read in the displayed orientation.
        open("quadrants-rot90", corners, intArrayOf(0, 3, 6, 9), 12).use { assertColors(it.sample(0), blue, red, white, green) }
    }

    @Test
    fun fullRangeBt709IsConvertedByItsTags() {
        // The expected colour only comes out if the full range and BT.709 tags are used for the
        // conversion.
        open("full709").use { assertColors(it.sample(0), intArrayOf(60, 180, 90)) }
    }

    @Test
    fun unsupportedVideosAreRefused() {
        // Both the exception type and its exact message are checked.
        assertEquals("HDR requires the compatibility decoder", assertThrows(StudioSequenceUnsupported::class.java) { open("hlg") }.message)
        assertEquals("No video track", assertThrows(StudioSequenceUnsupported::class.java) { open("audio") }.message)
    }
}
