/*
 * Fetches a message attachment through the caller's OkHttpClient into the app's cache directory.
 * It then either hands the file to another app or copies it into MediaStore. Both public calls
 * report each step as a short status string in a fixed order. On failure they throw IOException,
 * which leaves the status at the last step reached. Network and file work run on Dispatchers.IO.
 */
package com.pelbero.android.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.pelbero.android.network.mediaUrl
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an attachment through the authenticated client (GET v1/messages/{id}/media), then
 * opens it with another app through the FileProvider, or saves it to the shared collections.
 */
object AttachmentOpener {
    /**
     * Reports Downloading…, Opening… and then Opened. The chooser receives a content URI from the
     * FileProvider authority packageName.files, so the cache file must lie under a path that
     * provider exposes. The read-grant flag lets the chosen app read the file.
     */
    suspend fun downloadAndOpen(
        context: Context,
        client: OkHttpClient,
        fileId: String,
        fileName: String,
        mimeType: String,
        onStatus: (String) -> Unit,
    ) {
        onStatus("Downloading…")
        val file = download(context, client, fileId, fileName)
        onStatus("Opening…")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, fileName))
        onStatus("Opened")
    }

    /**
     * Reports Downloading…, Saving… and then Saved. The copy is written through the content
     * resolver, so the app needs no direct file access to the shared folders.
     */
    suspend fun downloadAndSave(
        context: Context,
        client: OkHttpClient,
        fileId: String,
        fileName: String,
        mimeType: String,
        savePublicly: Boolean,
        onStatus: (String) -> Unit,
    ) {
        onStatus("Downloading…")
        val file = download(context, client, fileId, fileName)
        onStatus("Saving…")
        withContext(Dispatchers.IO) {
            // Images go to the gallery, anything else to Downloads.
            val collection = if (savePublicly) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // Images go under an app folder inside Pictures, and everything else goes straight
                // into Downloads.
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    if (savePublicly) "${Environment.DIRECTORY_PICTURES}/Charlo" else Environment.DIRECTORY_DOWNLOADS,
                )
            }
            val resolver = context.contentResolver
            // insert returns null when the provider refuses the new row. That case and a null
            // output stream both end in the same IOException, and the cached download is not
            // removed here.
            val target = resolver.insert(collection, values) ?: throw IOException("Couldn’t save $fileName")
            resolver.openOutputStream(target)?.use { output -> file.inputStream().use { it.copyTo(output) } }
                ?: throw IOException("Couldn’t save $fileName")
        }
        onStatus("Saved")
    }

    /**
     * Saves to cacheDir/attachments/fileId-fileName, overwriting an earlier download of the same
     * attachment. For example, id 42 and report.pdf give 42-report.pdf.
     */
    private suspend fun download(context: Context, client: OkHttpClient, fileId: String, fileName: String): File =
        withContext(Dispatchers.IO) {
            // The request adds no header, so any authentication has to come from the client passed
            // in.
            val request = Request.Builder().url(mediaUrl(fileId)).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download failed (${response.code})")
                val directory = File(context.cacheDir, "attachments").apply { mkdirs() }
                // The id keeps two attachments with the same name apart.
                val file = File(directory, "$fileId-$fileName")
                // use closes both streams and the response after copying, and the file is returned
                // only once it is fully written.
                file.outputStream().use { output -> response.body!!.byteStream().use { it.copyTo(output) } }
                file
            }
        }
}
