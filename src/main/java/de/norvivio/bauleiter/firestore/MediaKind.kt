package de.norvivio.bauleiter.firestore

/**
 * Kind of uploaded media; [wireValue] is the string form ("photo" | "pdf").
 */
enum class MediaKind(val wireValue: String) { Photo("photo"), Pdf("pdf") }
