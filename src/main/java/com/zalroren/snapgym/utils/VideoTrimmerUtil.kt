package com.zalroren.snapgym.utils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer

object VideoTrimmerUtil {

    /**
     * Copies the samples between startMs and endMs into a new MP4 in the cache directory without
     * re-encoding. The work runs on a background thread; onComplete runs on the main thread with
     * the file, or with null when anything fails.
     */
    fun trimVideo(context: Context, uri: Uri, startMs: Long, endMs: Long, onComplete: (File?) -> Unit) {
        // The thread keeps only the application context, so a closed screen is not held while
        // trimming.
        val appContext = context.applicationContext
        Thread {
            val result = try {
                // Milliseconds become microseconds, the unit MediaExtractor uses: 1500 ms becomes
                // 1500000 us.
                trim(appContext, uri, startMs * 1000, endMs * 1000)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            Handler(Looper.getMainLooper()).post { onComplete(result) }
        }.start()
    }

    private fun trim(context: Context, uri: Uri, startUs: Long, endUs: Long): File {
        // The timestamp keeps successive trims from overwriting each other. Nothing here deletes a
        // finished file.
        val outFile = File(context.cacheDir, "trimmed_${System.currentTimeMillis()}.mp4")
        val extractor = MediaExtractor()
        // Declared outside the try so finally can release it when a later step fails.
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(context, uri, null)
            val mux = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux

            // Every track (video and audio) is copied; the map turns extractor track numbers into
            // muxer track numbers.
            val trackMap = HashMap<Int, Int>()
            // 1 MiB, raised to the largest KEY_MAX_INPUT_SIZE of any track, so one buffer holds
            // any sample.
            var bufferSize = 1024 * 1024
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                extractor.selectTrack(i)
                trackMap[i] = mux.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                // The muxer does not carry the rotation over by itself, so portrait videos would
                // come out sideways without the hint.
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    // Set inside this loop, which runs before mux.start as the muxer requires.
                    mux.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                }
            }

            // Copying starts at the key frame at or before the start, since a clip cannot begin on
            // a frame that depends on earlier ones.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            mux.start()

            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            var baseUs = -1L
            while (true) {
                info.offset = 0
                info.size = extractor.readSampleData(buffer, 0)
                // A negative size means the input has no more samples.
                if (info.size < 0) break
                val sampleTimeUs = extractor.sampleTime
                // Samples of all tracks arrive interleaved, and the first one past endUs stops the
                // copy for every track.
                if (sampleTimeUs > endUs) break

                // Times are shifted so the first copied sample plays at 0.
                if (baseUs < 0) baseUs = sampleTimeUs
                // Clamped at 0 because a sample of another track can be earlier than the first one
                // copied.
                info.presentationTimeUs = maxOf(0L, sampleTimeUs - baseUs)
                info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                    0
                }
                // Every track was selected and mapped above, so getValue finds each index.
                mux.writeSampleData(trackMap.getValue(extractor.sampleTrackIndex), buffer, info)
                extractor.advance()
            }

            // stop finishes the MP4. Without it the file is not readable.
            mux.stop()
            return outFile
        } catch (e: Exception) {
            // The partial file is removed and the error goes on to trimVideo, which passes null to
            // onComplete.
            outFile.delete()
            throw e
        } finally {
            muxer?.release()
            extractor.release()
        }
    }
}
