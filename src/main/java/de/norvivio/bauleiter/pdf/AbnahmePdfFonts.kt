/*
 * Opens the bundled regular or bold DejaVu Sans font from the classpath as a stream, and throws an
 * IllegalStateException naming the file when it is absent.
 */
package de.norvivio.bauleiter.pdf

import java.io.InputStream

internal object AbnahmePdfFonts {
    fun sansStream(): InputStream =
        checkNotNull(AbnahmePdfFonts::class.java.getResourceAsStream("/fonts/DejaVuSans.ttf")) {
            "Missing /fonts/DejaVuSans.ttf"
        }

    fun sansBoldStream(): InputStream =
        checkNotNull(AbnahmePdfFonts::class.java.getResourceAsStream("/fonts/DejaVuSans-Bold.ttf")) {
            "Missing /fonts/DejaVuSans-Bold.ttf"
        }
}
