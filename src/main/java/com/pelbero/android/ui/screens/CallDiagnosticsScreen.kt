/*
 * Shows the recorded call diagnostics and offers buttons to share or delete them. The log text is
 * read once through CallDiagnostics.read and kept in Compose state. Deleting calls
 * CallDiagnostics.clear and blanks that state, so the text area falls back to its placeholder.
 * Sharing is handled separately by shareDiagnostics, which sends call-diagnostics.txt from the
 * app's internal files directory to other apps through a FileProvider URI and a chooser.
 */
package com.pelbero.android.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.pelbero.android.call.CallDiagnostics
import com.pelbero.android.ui.components.ClearChatTopBar
import java.io.File

@Composable
fun CallDiagnosticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the log is read only on first composition; entries added while the
    // screen stays open do not show until it is recreated.
    var contents by remember { mutableStateOf(CallDiagnostics.read(context)) }
    Scaffold(
        topBar = { ClearChatTopBar(title = "Call Diagnostics", onBack = onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Temporary tester tool · 1.49 (49)")
            Text(
                text = "Diagnostics stay on this phone and contain technical call-start breadcrumbs only.",
                modifier = Modifier.padding(top = 8.dp),
            )
            // Keyed on context, so the same click lambda is reused across recompositions and
            // rebuilt only when the context changes.
            val onShare = remember(context) { { shareDiagnostics(context) } }
            Button(
                onClick = onShare,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
            ) { Text("Export or share diagnostics") }
            val onClear = remember(context) {
                {
                    CallDiagnostics.clear(context)
                    // Setting the state to empty, instead of reading the log again, makes the text
                    // below switch to the placeholder at once.
                    contents = ""
                    Toast.makeText(context, "Call diagnostics cleared", Toast.LENGTH_SHORT).show()
                }
            }
            OutlinedButton(
                onClick = onClear,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Delete diagnostic log") }
            Text(
                text = contents.ifBlank { "No diagnostics recorded." },
                modifier = Modifier.padding(top = 18.dp),
            )
        }
    }
}

private fun shareDiagnostics(context: Context) {
    val file = File(context.filesDir, "call-diagnostics.txt")
    // A missing file or a file of zero bytes stops here with a toast, so the chooser never opens
    // with nothing to attach.
    if (!file.isFile || file.length() == 0L) {
        Toast.makeText(context, "No diagnostics recorded", Toast.LENGTH_SHORT).show()
        return
    }
    // The authority must match a FileProvider declared in the manifest whose paths cover filesDir;
    // otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The file is in private storage, so without this flag the receiving app could not open
        // the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Export call diagnostics"))
}
