package bauleiter.composeapp.generated.resources

/**
 * Stands in for the accessor that Compose's resource generator writes in a Gradle build: reads
 * a file from the classpath resources (src/main/resources).
 */
object Res {
    suspend fun readBytes(path: String): ByteArray =
        checkNotNull(Res::class.java.getResourceAsStream("/$path")) { "Missing resource $path" }.use { it.readBytes() }
}
