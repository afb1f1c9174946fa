/*
 * Fetches a Form 10 PDF from the server, renders each page to a bitmap and shows the pages in a
 * scrolling column. An effect keyed on pdfKey and surveyId picks the URL, downloads the bytes and
 * renders them off the main thread. Three state values, pages, error and loading, decide whether
 * the body shows a spinner, a message or the pages. Rendering goes through a temporary cache file
 * that is deleted once all pages are drawn.
 */
package com.evvanex.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evvanex.app.constants.ApiEndpoints
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.network.ApiClient
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Form 10 as the server renders it: the PDF of one survey when [surveyId] is given, otherwise of
 * the village [pdfKey] (limited to the selected project). The pages are drawn with the platform's
 * PdfRenderer. [embedded] drops the back row, for the Report tab.
 */
@Composable
fun PdfViewScreen(
    pdfKey: String?,
    surveyId: Int?,
    preferences: AppPreferences,
    isDark: Boolean,
    onBack: () -> Unit,
    embedded: Boolean = false,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    var pages by remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Runs again whenever either key changes, and the previous run is cancelled. Loading and error
    // are reset first, so an old message never shows over the new load; old pages stay hidden
    // behind the spinner.
    LaunchedEffect(pdfKey, surveyId) {
        loading = true
        error = null
        try {
            // surveyId wins when both are given, so surveyId 5 with any pdfKey fetches the
            // survey's form. With no surveyId, a null or blank pdfKey yields no URL.
            val url = when {
                surveyId != null -> ApiEndpoints.form10Survey(surveyId)
                !pdfKey.isNullOrBlank() ->
                    ApiEndpoints.form10Download(pdfKey, preferences.getString("selected_project_id"))
                else -> null
            }
            if (url == null) {
                error = Localization.t("no_village_selected")
            } else {
                // downloadPdf throws for an error status and for an answer that is not a PDF.
                val bytes = ApiClient.downloadPdf(url)
                // Writing the file and decoding every page is blocking work, so it runs on the IO
                // dispatcher. The result is assigned back in the effect's own context.
                pages = withContext(Dispatchers.IO) { renderPdfPages(context, bytes) }
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled load ends the coroutine instead of being shown as an
            // error message.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its message, or the generic text when it has none. Pages
            // keep whatever they held before.
            error = e.message ?: Localization.t("error_generic")
        }
        loading = false
    }

    val textColor = if (isDark) Color.White else AppColors.primaryDark
    Column(modifier.fillMaxSize()) {
        if (!embedded) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.xs, vertical = AppSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Localization.t("back"), tint = textColor)
                }
                Text(
                    Localization.t("view_pdf"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = textColor
                )
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Copied to a local so the null check can smart-cast; a delegated property cannot be
            // smart-cast.
            val message = error
            // Loading is checked first, so a reload never shows the previous error. A PDF with
            // zero pages leaves an empty column.
            when {
                loading -> CircularProgressIndicator(color = AppColors.primary)
                message != null -> Text(
                    message,
                    color = AppColors.rejected,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(AppSpacing.xl)
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
                ) {
                    // The description gives the page's position, for example "2/5" for the second
                    // of five pages.
                    itemsIndexed(pages) { index, page ->
                        Image(
                            bitmap = page.asImageBitmap(),
                            contentDescription = "${index + 1}/${pages.size}",
                            contentScale = ContentScale.FillWidth,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White)
                        )
                    }
                }
            }
        }
    }
}

/** Every page at twice its size in points, on white. */
private fun renderPdfPages(context: Context, bytes: ByteArray): List<Bitmap> {
    val file = File.createTempFile("form10", ".pdf", context.cacheDir)
    try {
        file.writeBytes(bytes)
        // PdfRenderer reads from a seekable file descriptor, which is why the bytes go through a
        // file. The renderer takes ownership of the descriptor and closes it when it is closed
        // itself.
        val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        try {
            // Each page is closed by use before the next one opens, because PdfRenderer allows
            // only one open page at a time.
            return (0 until renderer.pageCount).map { index ->
                renderer.openPage(index).use { page ->
                    Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                        // A new bitmap starts transparent, so it is filled with white first. It is
                        // twice the page size in points: a 595 by 842 page gives a 1190 by 1684
                        // pixel bitmap.
                        it.eraseColor(AndroidColor.WHITE)
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        } finally {
            renderer.close()
        }
    } finally {
        // Runs after the renderer is closed, even when writing or rendering throws, so no
        // temporary file is left behind.
        file.delete()
    }
}
