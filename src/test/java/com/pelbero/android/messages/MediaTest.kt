package com.pelbero.android.messages

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.pelbero.android.media.VoiceRecorder
import com.pelbero.android.support.Peer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

class MediaTest : ChatTest() {
    /** Answers the open picker with a file [name] holding [bytes]. */
    private fun pick(name: String, bytes: ByteArray) {
        // The file sits in the app's own files dir and is handed over as a file: Uri.
        val uri = Uri.fromFile(File(app.filesDir, name).apply { writeBytes(bytes) })
        scenario.onActivity {
            // Drains the queue of activities started for a result until it reaches the GET_CONTENT
            // request. Earlier requests are discarded, and first throws if none is pending.
            val request = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** The upload bar's value, while one shows part way. */
    private fun progress() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.ProgressBarRangeInfo] }
        .firstOrNull { it.range.endInclusive == 1f && it.current > 0f && it.current < 1f }

    /**
     * Waits for bea's next message:new event of that kind and returns the message id, which is
     * then used to fetch its attachment.
     */
    private fun Peer.received(kind: String) = awaitEvent("message:new") { it.getString("kind") == kind }.getString("id")

    /** Job 17: a photo, a file (its upload shown as it goes) and a voice note recorded here reach Bea intact. */
    @Test
    fun sendImageFileAndVoiceNote() {
        // Granted before the screen opens, so recording starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        click("Attach")
        tap("Photo")
        pick("photo.png", PNG)
        waitForText("Send photo")
        tap("Send")
        assertArrayEquals(PNG, bea.media(bea.received("IMAGE")))

        // Large enough that the held upload stalls part way, past what the sockets buffer.
        val report = ByteArray(12 shl 20) { it.toByte() }
        // 12 shl 20 is 12,582,912 bytes, and byte i holds the low eight bits of i, so any dropped
        // or reordered chunk shows up in the comparison. Holding starts before the pick, so the
        // upload stalls as soon as it begins.
        Gateway.held = true
        click("Attach")
        tap("File")
        pick("report.pdf", report)
        // progress() is non-null only while a bar sits strictly between 0 and 1, that is, while
        // the stalled upload shows partial progress.
        waitUntil { progress() != null }
        // Releasing the hold lets the rest through, and the server copy must then match byte for
        // byte.
        Gateway.held = false
        assertArrayEquals(report, bea.media(bea.received("FILE")))

        click("Record voice message")
        waitUntil { shows("Stop recording") }
        // The microphone's part: what it recorded lands in the recorder's file while time passes.
        val voice = m4a()
        // The recorder's output is found in the cache dir by its voice- prefix; single fails if
        // there is none or more than one.
        app.cacheDir.listFiles()!!.single { it.name.startsWith("voice-") }.writeBytes(voice)
        SystemClock.sleep(2_000)
        click("Stop recording")
        click("Send voice message")
        assertArrayEquals(voice, bea.media(bea.received("AUDIO")))
    }

    /** VoiceRecorder: a finished recording is the caller's; starting and cancelling the next one leave it. */
    @Test
    fun aFinishedRecordingOutlivesTheNext() {
        val recorder = VoiceRecorder(app)
        recorder.start {}
        // stop returns a pair whose first part is the recorded file, and the !! fails if it
        // returns null.
        val (kept, _) = recorder.stop()!!
        recorder.start {}
        recorder.cancel()
        // The kept file must survive the next start and its cancel, so the recorder must neither
        // reuse nor delete it.
        assertTrue(kept.exists())
    }

    /** Job 18: Bea's file opens in another app and saves to Downloads, her photo opens full screen, her voice note plays. */
    @Test
    fun openSaveViewAndPlay() {
        val minutes = "Minutes of the meeting".toByteArray()
        // The three uploads happen before launch, so they are already in the chat when it opens.
        openChat {
            bea.upload("FILE", "minutes.txt", "text/plain", minutes)
            bea.upload("IMAGE", "view.png", "image/png", PNG)
            // The declared duration is 2000 ms; m4a's own track is close to that (86 frames, 1996
            // ms).
            bea.upload("AUDIO", "voice.m4a", "audio/mp4", m4a(), 2_000)
        }
        waitForText("minutes.txt")
        tap("minutes.txt")
        var chooser: Intent? = null
        // Drains started activities until a chooser appears and keeps it, dropping anything else
        // that was started. The check repeats until the tap has been handled.
        waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The chooser wraps the real view intent in EXTRA_INTENT.
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The file must arrive as a content: Uri rather than a path into the app's own files,
        // because that is what another app can read.
        assertEquals("content", view.data!!.scheme)
        // Read as the other app would.
        assertArrayEquals(minutes, app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })

        val store = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        click("Download file")
        waitForText("Saved to Downloads")
        // The map is keyed by the display name the app gave the new row.
        assertArrayEquals(minutes, store.saved["minutes.txt"]!!.readBytes())

        click("Image")
        // Finding two nodes described as "Image" means the full-screen image has opened alongside
        // the one in the chat.
        waitUntil { shows("Close image") && compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("Image"))).fetchSemanticsNodes().size == 2 }
        click("Close image")

        // The device's decoder for the voice note's AAC.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1)).build(),
            ).build(),
        )
        // Uses 1024-byte input and 4096-byte output buffers. Each output buffer's position is
        // moved to its limit, so every decode yields a full buffer and playback has data to write.
        ShadowMediaCodec.addDecoder("aac.decoder", ShadowMediaCodec.CodecConfig(1024, 4096) { _, out -> out.position(out.limit()) })
        // What reaches the speaker.
        val heard = AtomicInteger()
        // Counts the bytes written to any AudioTrack.
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> heard.addAndGet(data.size) }
        ShadowAudioTrack.addAudioDataListener(speaker)
        click("Play voice message")
        // Both conditions must hold: the UI shows playback, and audio actually reached the track.
        waitUntil { shows("Pause voice message") && heard.get() > 0 }
        // The listener list is static, so the listener is removed to keep later tests from feeding
        // it.
        ShadowAudioTrack.removeAudioDataListener(speaker)
    }

    /** The device's MediaStore, which Robolectric lacks: keeps what is saved, by display name. */
    class MediaStoreStandIn : ContentProvider() {
        /**
         * Maps each display name to the temp file behind it; a repeated name replaces the earlier
         * file in the map.
         */
        val saved = mutableMapOf<String, File>()

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Rows are numbered by count, so the first insert is .../1 and the second .../2.
            val row = Uri.withAppendedPath(uri, "${saved.size + 1}")
            // values!! fails on an insert made without values.
            val file = File.createTempFile("saved", null).also { saved[values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)] = it }
            // What the app writes to the new row lands in the file.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { file.outputStream() }
            return row
        }

        /**
         * Only insert is used here: queries return nothing, and updates and deletes affect no
         * rows.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun Peer.upload(kind: String, name: String, mime: String, content: ByteArray, durationMs: Int? = null) {
        // Builds a multipart form with kind, then durationMs only when given, then the file with
        // its name and MIME type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("kind", kind)
            .apply { if (durationMs != null) addFormDataPart("durationMs", "$durationMs") }
            .addFormDataPart("file", name, content.toRequestBody(mime.toMediaType())).build()
        // Posts as this peer; the response is not used.
        bytes("POST", "v1/conversations/$chat/media", body)
    }

    /** The bytes the server serves for a message's attachment. */
    private fun Peer.media(id: String) = bytes("GET", "v1/messages/$id/media")

    private companion object {
        /** A voice note as a phone records it: silent AAC frames (1024 samples at 44.1 kHz) in an M4A. */
        fun m4a(frames: Int = 86, size: Int = 32): ByteArray {
            // Each Int becomes four big-endian bytes, ByteBuffer's default order.
            fun i(vararg v: Int) = v.fold(ByteArray(0)) { all, x -> all + ByteBuffer.allocate(4).putInt(x).array() }
            // Each value becomes two bytes, high byte first.
            fun s(vararg v: Int) = v.fold(ByteArray(0)) { all, x -> all + byteArrayOf((x shr 8).toByte(), x.toByte()) }
            fun box(type: String, vararg parts: ByteArray): ByteArray {
                val body = parts.fold(ByteArray(0), ByteArray::plus)
                // An MP4 box is a four-byte size that counts the eight header bytes, then the
                // four-letter type, then the body. A box with an empty body is 8 bytes.
                return i(8 + body.size) + type.toByteArray() + body
            }
            // Track length in ms: 86 frames × 1024 samples is 88,064 samples, and × 1000 / 44,100
            // gives 1996 after integer division.
            val ms = frames * 1024 * 1000 / 44_100
            val matrix = i(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
            // ES descriptor: AAC (0x40), audio stream, AudioSpecificConfig for AAC-LC 44.1 kHz mono.
            val esds = box("esds", i(0), byteArrayOf(3, 25, 0, 1, 0, 4, 17, 0x40, 0x15) + ByteArray(11) + byteArrayOf(5, 2, 0x12, 8, 6, 1, 2))
            val mp4a = box("mp4a", ByteArray(6), s(1), ByteArray(8), s(1, 16, 0, 0), i(44_100 shl 16), esds)
            // moov is built twice. Its size does not depend on offset, which is always one
            // four-byte Int, so moov(0) has the same size the real moov will have.
            fun moov(offset: Int) = box(
                "moov",
                box("mvhd", i(0, 0, 0, 1000, ms, 0x10000), s(0x100, 0), i(0, 0), matrix, i(0, 0, 0, 0, 0, 0, 2)),
                box(
                    "trak",
                    box("tkhd", i(7, 0, 0, 1, 0, ms, 0, 0), s(0, 0, 0x100, 0), matrix, i(0, 0)),
                    box(
                        "mdia",
                        box("mdhd", i(0, 0, 0, 44_100, frames * 1024), s(0x55c4, 0)),
                        box("hdlr", i(0, 0), "soun".toByteArray(), i(0, 0, 0), "voice\u0000".toByteArray()),
                        box(
                            "minf",
                            box("smhd", i(0, 0)),
                            box("dinf", box("dref", i(0, 1), box("url ", i(1)))),
                            box(
                                "stbl", box("stsd", i(0, 1), mp4a), box("stts", i(0, 1, frames, 1024)),
                                box("stsc", i(0, 1, 1, frames, 1)), box("stsz", i(0, size, frames)), box("stco", i(0, 1, offset)),
                            ),
                        ),
                    ),
                ),
            )
            // An 8-byte header plus a 16-byte body makes 24 bytes.
            val ftyp = box("ftyp", "M4A ".toByteArray(), i(0), "M4A isom".toByteArray())
            // stco's offset points past ftyp, moov and mdat's 8-byte header, at the first sample.
            // mdat holds frames × size zero bytes (86 × 32 = 2752), which stsz declares as equal
            // samples of size bytes.
            return ftyp + moov(ftyp.size + moov(0).size + 8) + box("mdat", ByteArray(frames * size))
        }
    }
}
