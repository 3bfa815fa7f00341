/*
 * Gives the upload code its byte reader through readLocalFileBytes, where null means unreadable.
 */
package de.norvivio.bauleiter.media

internal fun readLocalUploadBytes(path: String): ByteArray? = readLocalFileBytes(path)
