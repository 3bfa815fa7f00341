/*
 * Enumerates the two scopes, Fenster and Wohnung, without further data.
 */
package de.norvivio.bauleiter.media

enum class MediaUploadScope {
    Fenster,

    Wohnung,
}
