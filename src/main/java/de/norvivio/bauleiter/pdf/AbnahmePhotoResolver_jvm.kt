/*
 * Shrinks an image so its longest side fits a limit and re-encodes it as JPEG. It decodes with
 * ImageIO, redraws onto an RGB canvas when scaling or alpha requires it, then writes through an
 * ImageWriter with explicit compression quality. Any exception makes the whole call return null.
 */
package de.norvivio.bauleiter.pdf

import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter

/**
 * Scales the image down so its longest side is at most [maxDimension] and re-encodes it as JPEG.
 * Returns null if the bytes cannot be decoded or encoding fails.
 */
fun resizeImageForPdf(
    inputBytes: ByteArray,
    maxDimension: Int,
    jpegQuality: Float,
): ByteArray? =
    runCatching<ByteArray?> {
        val original = ImageIO.read(ByteArrayInputStream(inputBytes)) ?: return@runCatching null
        val w = original.width
        val h = original.height
        if (w <= 0 || h <= 0) return@runCatching null
        // The scale is capped at 1, so images are only shrunk: 1600x1200 with a limit of 800 gives
        // 0.5 and 800x600, while 400x300 gives 2.0, which is capped to 1.
        val scale = (maxDimension.toFloat() / maxOf(w, h)).coerceAtMost(1f)
        // Very thin images still get a size of at least 1, since BufferedImage rejects zero; for
        // example 4000x1 at scale 0.2 would otherwise get height 0.
        val newW = (w * scale).toInt().coerceAtLeast(1)
        val newH = (h * scale).toInt().coerceAtLeast(1)
        val scaled =
            if (newW == w && newH == h && !original.colorModel.hasAlpha()) {
                original
            } else {
                // RGB without alpha, since JPEG carries no alpha channel; transparent parts go on white.
                BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB).also { tmp ->
                    tmp.createGraphics().apply {
                        drawImage(original.getScaledInstance(newW, newH, Image.SCALE_SMOOTH), 0, 0, Color.WHITE, null)
                        dispose()
                    }
                }
            }
        ByteArrayOutputStream().use { out ->
            val writers = ImageIO.getImageWritersByFormatName("jpeg")
            // Without a registered JPEG writer, this falls back to ImageIO.write, which ignores
            // jpegQuality.
            if (!writers.hasNext()) {
                ImageIO.write(scaled, "jpg", out)
            } else {
                val writer: ImageWriter = writers.next()
                val ios = ImageIO.createImageOutputStream(out)
                writer.output = ios
                val param = writer.defaultWriteParam
                if (param.canWriteCompressed()) {
                    param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                    param.compressionQuality = jpegQuality.coerceIn(0.1f, 1f)
                }
                // Closing ios before out.toByteArray() flushes the cached image stream into out.
                try {
                    writer.write(null, IIOImage(scaled, null, null), param)
                } finally {
                    ios.close()
                    writer.dispose()
                }
            }
            out.toByteArray()
        }
    }.getOrNull()
