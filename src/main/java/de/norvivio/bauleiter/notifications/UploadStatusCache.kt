package de.norvivio.bauleiter.notifications

import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.getWohnungPhotosBatch
import kotlin.Result
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache für Upload-Status pro Wohnung.
 *
 * Die Photo-Status aller angefragten Termine werden einmal in einem Batch geladen
 * und das Ergebnis wird geteilt.
 *
 * Invalidation:
 *  - Manuell über [invalidate].
 *  - Auto nach [maxAge] (3 Min) oder wenn angefragte IDs nicht im Cache liegen.
 */
object UploadStatusCache {
    /**
     * Entries older than this are reloaded on the next request, even when every requested ID is
     * cached.
     */
    private val maxAge: Duration = 3.toDuration(DurationUnit.MINUTES)
    private val mutex = Mutex()
    private var photos: Map<String, WohnungPhotos> = emptyMap()
    private var cachedIds: Set<String> = emptySet()
    private var fetchedAt: TimeMark? = null

    suspend fun getPhotos(
        appointmentIds: Set<String>,
        idToken: String,
        forceRefresh: Boolean = false,
    ): Result<Map<String, WohnungPhotos>> = mutex.withLock {
        // A null mark means nothing was loaded yet or invalidate() ran, so the next call always
        // fetches.
        val mark = fetchedAt
        val fresh = !forceRefresh &&
            mark != null &&
            mark.elapsedNow() < maxAge &&
            cachedIds.containsAll(appointmentIds)
        if (fresh) {
            Result.success(photos)
        } else {
            val result = getWohnungPhotosBatch(appointmentIds.toList(), idToken)
            // On failure the previous cache stays as it was and the error is returned unchanged.
            if (result.isSuccess) {
                photos = result.getOrThrow()
                // Replaced, not merged: after asking for {A} and then {B}, a new request for A
                // fetches again.
                cachedIds = appointmentIds.toSet()
                fetchedAt = TimeSource.Monotonic.markNow()
            }
            result
        }
    }

    /** Cache leeren. */
    fun invalidate() {
        photos = emptyMap()
        cachedIds = emptySet()
        fetchedAt = null
    }
}
