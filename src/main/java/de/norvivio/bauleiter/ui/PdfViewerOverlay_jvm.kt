/*
 * Downloads a PDF, renders each page to an image with PDFBox and shows the pages in a scrolling
 * column of embedded AWT components, with buttons to save the raw file or close. A launched effect
 * fetches the bytes and renders the pages on the IO dispatcher, writing into four state holders.
 * Those holders pick which of the loading, error or page views is drawn. Each page passes through
 * `PdfPagePanel`, which works out a display size and hosts a `PdfPageCanvas` that paints the image
 * at that size.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.norvivio.bauleiter.i18n.LanguagePreferences
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.util.openUrl

import java.awt.image.BufferedImage
import java.io.File

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

import kotlin.math.min
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fullscreen PDF viewer for protocol PDFs.
 */
@Composable
fun PdfViewerOverlay(pdfUrl: String, firebaseIdToken: String?, onDismiss: () -> Unit) {
    // These holders are keyed on `pdfUrl`, so a new URL starts with fresh state; a token change
    // alone keeps them, but the effect below resets them anyway.
    var pages by remember(pdfUrl) { mutableStateOf<List<BufferedImage>>(emptyList()) }
    var pdfBytes by remember(pdfUrl) { mutableStateOf<ByteArray?>(null) }
    var loading by remember(pdfUrl) { mutableStateOf(true) }
    var errorMessage by remember(pdfUrl) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Restarts whenever the URL or token changes and clears everything first, so pages or bytes
    // from an earlier document never show during a new load.
    LaunchedEffect(pdfUrl, firebaseIdToken) {
        loading = true
        errorMessage = null
        pages = emptyList()
        pdfBytes = null
        // A URL that needs auth but has no token fails at once without any network call; `loading`
        // is cleared so the error view takes over.
        if (storageUrlNeedsAuth(pdfUrl) && firebaseIdToken.isNullOrBlank()) {
            loading = false
            errorMessage = translate(LanguagePreferences.load(), "pdfNotSignedIn")
            return@LaunchedEffect
        }
        try {
            val bytes = withContext(Dispatchers.IO) {
                loadPdfBytes(pdfUrl, firebaseIdToken)
            }
            // Bytes are stored before rendering, so if rendering throws, the download button still
            // appears next to the error.
            pdfBytes = bytes
            pages = withContext(Dispatchers.IO) { renderPdfPages(bytes) }
        } catch (e: Exception) {
            photoLog("PDF load failed: ${e.message}")
            // The exception's own message is shown when present; the translated text is only a
            // fallback for a null message.
            errorMessage = e.message ?: translate(LanguagePreferences.load(), "pdfCouldNotLoad")
        } finally {
            // Runs on both success and failure, so the spinner never stays after a finished
            // attempt.
            loading = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Box(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.shapes.small,
                        )
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The download button exists only once bytes have arrived.
                    if (pdfBytes != null) {
                        TextButton(onClick = {
                            val bytes = pdfBytes ?: return@TextButton
                            val chooser = JFileChooser().apply {
                                selectedFile = File("Abnahmeprotokoll.pdf")
                                fileFilter = FileNameExtensionFilter("PDF (.pdf)", "pdf")
                            }
                            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                                val file = chooser.selectedFile ?: return@TextButton
                                // Adds the extension only when it is missing: "report" becomes
                                // "report.pdf", while "Report.PDF" is kept as is.
                                val target =
                                    if (file.name.endsWith(".pdf", ignoreCase = true)) {
                                        file
                                    } else {
                                        // If `file.parent` is null, `File(null, name)` behaves
                                        // like `File(name)` and resolves against the working
                                        // directory.
                                        File(file.parent, "${file.name}.pdf")
                                    }
                                // The file is written on the IO dispatcher through the remembered
                                // scope, so the click handler returns at once.
                                scope.launch(Dispatchers.IO) { savePdf(target, bytes) }
                            }
                        }) { Text(tr("pdfDownload")) }
                    }
                    TextButton(onClick = onDismiss) { Text(tr("pdfClose")) }
                }

                when {
                    // The order matters: loading wins over an error, and an error wins over pages;
                    // a finished load with zero pages and no error shows only the toolbar.
                    loading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator()
                                Text(
                                    tr("pdfLoading"),
                                    modifier = Modifier.padding(top = 16.dp),
                                )
                            }
                        }
                    }
                    errorMessage != null -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(48.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                tr("pdfErrorPrefix", errorMessage!!),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The browser fallback is offered only for URLs that are neither
                            // media-proxy nor Firebase Storage URLs.
                            if (!isStorageMediaProxyUrl(pdfUrl)) {
                                if (!isFirebaseStorageUrl(pdfUrl)) {
                                    TextButton(onClick = {
                                        pdfUrl.openUrl()
                                        onDismiss()
                                    }) { Text(tr("pdfOpenInBrowser")) }
                                }
                            }
                            TextButton(onClick = onDismiss) { Text(tr("pdfClose")) }
                        }
                    }
                    pages.isNotEmpty() -> {
                        // The 48 dp top padding keeps the page list clear of the toolbar row
                        // pinned to the top-end corner.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = 16.dp, top = 48.dp, end = 16.dp, bottom = 16.dp),
                        ) {
                            // This is the width left after the 16 dp side padding, 32 dp less than
                            // the card, and it caps each page's fitted width.
                            val contentWidth = maxWidth
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                itemsIndexed(pages) { _, page ->
                                    PdfPagePanel(
                                        image = page,
                                        maxWidthDp = contentWidth,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sizes one page from its pixel width. Example: a 1240 px page with a 800 dp limit at density 2
 * (1600 px) gives fitScale min(1, 1600/1240) = 1, scale 0.45, so the page is 558 wide.
 */
@Composable
private fun PdfPagePanel(modifier: Modifier = Modifier, image: BufferedImage, maxWidthDp: Dp = 1200.dp) {
    val density = LocalDensity.current
    val maxWidthPx = with(density) { maxWidthDp.roundToPx() }
    val fitScale = min(1f, maxWidthPx.toFloat() / image.width)
    // Pages are shown at 45% of the width-fitted size.
    val scale = fitScale * 0.45f
    // The pixel counts computed here are passed on as dp values and as the canvas's preferred
    // size; `coerceAtLeast(1)` stops a very small page from collapsing to zero.
    val displayWidth = (image.width * scale).toInt().coerceAtLeast(1)
    val displayHeight = (image.height * scale).toInt().coerceAtLeast(1)

    // Hosts the AWT canvas inside Compose at the computed size; the factory builds the component
    // that the panel shows.
    SwingPanel(
        modifier = modifier.size(
            width = displayWidth.dp,
            height = displayHeight.dp,
        ),
        factory = { PdfPageCanvas(displayWidth, displayHeight, image) },
    )
}

/** The PDF's bytes, through the storage proxy with the token where the URL needs it. */
private suspend fun loadPdfBytes(pdfUrl: String, firebaseIdToken: String?): ByteArray =
    downloadStorageBytes(pdfUrl, firebaseIdToken)

/** Every page rendered at 150 dpi. */
private fun renderPdfPages(bytes: ByteArray): List<BufferedImage> =
    PDDocument.load(bytes).use { doc ->
        val renderer = PDFRenderer(doc)
        (0 until doc.numberOfPages).map { renderer.renderImageWithDPI(it, 150f) }
    }

/**
 * Overwrites any existing file at `target`; an I/O exception propagates into the launching
 * coroutine.
 */
private fun savePdf(target: File, bytes: ByteArray) {
    target.writeBytes(bytes)
}

/** Paints one page scaled to the panel's size. */
private class PdfPageCanvas(
    private val displayWidth: Int,
    private val displayHeight: Int,
    private val image: BufferedImage,
) : java.awt.Component() {
    /**
     * Matches the size `PdfPagePanel` computed, so AWT layout asks for the same box Compose
     * reserved.
     */
    override fun getPreferredSize() = java.awt.Dimension(displayWidth, displayHeight)

    /**
     * Bilinear interpolation smooths the image when it is scaled down to the display size.
     */
    override fun paint(g: java.awt.Graphics) {
        (g as java.awt.Graphics2D).setRenderingHint(
            java.awt.RenderingHints.KEY_INTERPOLATION,
            java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR,
        )
        // Draws into the component's actual `width` and `height`, not the stored display size, so
        // the image stretches to whatever bounds the layout gives the component.
        g.drawImage(image, 0, 0, width, height, null)
    }
}
