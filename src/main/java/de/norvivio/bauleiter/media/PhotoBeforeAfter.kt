/*
 * Tags a photo as Before or After for its storage name and upload.
 */
package de.norvivio.bauleiter.media

enum class PhotoBeforeAfter {
    Before,
    After,
}
