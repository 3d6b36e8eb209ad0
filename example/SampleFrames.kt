// Example: prints each point's R,G,B at each time. Run as in the README:
// mvn -q test -Dtest=SampleFrames -Dvideo=PATH -Dpoints=x,y[,x,y...] -Dtimes=ms[,ms...] [-Dstart=ms]
package com.example.lightmx

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SampleFrames {
    @Test
    fun run() {
        // Read outside the try, so a missing or malformed points property fails the test instead
        // of being printed.
        val points = System.getProperty("points").split(',').map { it.trim().toDouble() }.toDoubleArray()
        // Points are packed back to back: two points get offsets 0 and 3 and a 6-byte output.
        val offsets = IntArray(points.size / 2) { it * 3 }
        try {
            StudioVideoSequence(File(System.getProperty("video")), points, offsets, offsets.size * 3, System.getProperty("start", "0").toLong()).use { sequence ->
                for (time in System.getProperty("times").split(',').map { it.trim().toLong() }) {
                    val rgb = sequence.sample(time)
                    // The mask turns each signed byte into 0..255, so the byte -56 prints as 200.
                    println("$time ms: " + offsets.joinToString(" ") { offset -> (0..2).joinToString(",") { (rgb[offset + it].toInt() and 0xff).toString() } })
                }
            }
        } catch (error: Exception) {
            // Failures while opening or sampling are printed rather than failing the run, for
            // example a refused point or a time earlier than the previous one.
            println("${error.javaClass.simpleName}: ${error.message}")
        }
    }
}
