/*
 * Shows two Compose screens for open-source credits. LicensesScreen lists library metadata loaded
 * from a raw resource, topped by a header row whose tap calls onOpenLibsignal, which a caller can
 * wire to LibsignalAcknowledgmentsScreen. That screen reads a bundled markdown asset off the main
 * thread and shows it line by line as plain text.
 */
package nl.jalnevia.app.ui.info

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mikepenz.aboutlibraries.ui.compose.android.produceLibraries
import com.mikepenz.aboutlibraries.ui.compose.m3.LibrariesContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.R

@Composable
fun LicensesScreen(
    onOpenLibsignal: () -> Unit,
) {
    // The delegate reads the produced library state, so the container recomposes whenever that
    // state changes.
    val libraries by produceLibraries(R.raw.aboutlibraries)
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Open-source licenses", style = MaterialTheme.typography.titleMedium)
        Text(
            "JalneVia is built on the work of many open-source projects. Tap one to read its license.",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        LibrariesContainer(
            libraries = libraries,
            modifier = Modifier.fillMaxSize(),
            header = {
                item {
                    // The whole column is the tap target, so either line of text triggers
                    // onOpenLibsignal; because padding comes after clickable, the padded margin is
                    // inside the tappable area too.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenLibsignal)
                            .padding(vertical = 12.dp),
                    ) {
                        Text("libsignal's own components", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "The Rust libraries inside libsignal, the encryption, with their licenses, as libsignal lists them.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    HorizontalDivider()
                }
            },
        )
    }
}

/** libsignal's acknowledgments, read from an asset off the main thread. */
@Composable
fun LibsignalAcknowledgmentsScreen() {
    val context = LocalContext.current
    // The list starts empty, so only the heading item shows until the asset has been read.
    val lines by produceState(initialValue = emptyList<String>()) {
        // The file is read on the IO dispatcher, and use closes the reader once readLines returns
        // or throws.
        value = withContext(Dispatchers.IO) {
            context.assets.open("acknowledgments/libsignal.md").bufferedReader()
                .use { it.readLines() }
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Text("libsignal", style = MaterialTheme.typography.titleMedium)
            Text(
                "Below are the third-party licenses it lists for itself.",
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Each line is shown verbatim with no markdown rendering, and a blank line becomes an
        // empty Text row.
        items(lines) { line ->
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
    }
}
