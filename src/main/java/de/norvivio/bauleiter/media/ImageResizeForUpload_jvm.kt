/*
 * Decodes image bytes and scales the image so its longer side is at most 1200 px, never enlarging
 * it. It then re-encodes the result as JPEG at quality 0.8. An undecodable image, a missing JPEG
 * writer or any exception during the work gives null instead of throwing.
 */
package de.norvivio.bauleiter.media

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

private const val UPLOAD_MAX_DIMENSION = 1200
private const val UPLOAD_JPEG_QUALITY = 0.8f

fun resizeImageForUpload(inputBytes: ByteArray): ByteArray? = runCatching {
    val source = ImageIO.read(ByteArrayInputStream(inputBytes)) ?: return null
    val w = source.width
    val h = source.height
    if (w <= 0 || h <= 0) return null

    // For example, 3000×2000 gives a scale of 0.4 and a size of 1200×800. For 800×600 the scale of
    // 1.5 is capped at 1, so the size is unchanged.
    val scale = (UPLOAD_MAX_DIMENSION.toFloat() / maxOf(w, h)).coerceAtMost(1f)
    // The floor of 1 stops extreme shapes from reaching zero. For example, 5000×2 scales to
    // 1200×0.48, which becomes 1200×1.
    val newW = (w * scale).toInt().coerceAtLeast(1)
    val newH = (h * scale).toInt().coerceAtLeast(1)

    // An unscaled image without alpha keeps its own color model. Otherwise the copy is plain RGB,
    // which the JPEG writer takes, with transparent parts on white.
    val scaled = if (newW == w && newH == h && !source.colorModel.hasAlpha()) {
        source
    } else {
        BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB).also { out ->
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(source, 0, 0, newW, newH, Color.WHITE, null)
            g.dispose()
        }
    }

    ByteArrayOutputStream().use { stream ->
        val writers = ImageIO.getImageWritersByFormatName("jpg")
        if (!writers.hasNext()) return null
        val writer = writers.next()
        val ios = ImageIO.createImageOutputStream(stream)
        writer.output = ios
        val param = writer.defaultWriteParam
        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
        param.compressionQuality = UPLOAD_JPEG_QUALITY
        // The writer and output stream are released even if writing throws. Such an exception ends
        // in runCatching, which returns null.
        try {
            writer.write(null, IIOImage(scaled, null, null), param)
        } finally {
            writer.dispose()
            ios.close()
        }
        stream.toByteArray()
    }
}.getOrNull()
