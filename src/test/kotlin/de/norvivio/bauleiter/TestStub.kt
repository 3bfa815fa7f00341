package de.norvivio.bauleiter

import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI

/**
 * Starts stubs/firebase-stub.js once per test run on the port Surefire names (stub.port) and
 * stops it when the JVM exits. Tests call [start] before they reach the cloud.
 */
object TestStub {
    val port: Int = System.getProperty("stub.port", "19099").toInt()
    private val process: Process by lazy {
        val script = System.getProperty("stub.script", "stubs/firebase-stub.js")
        ProcessBuilder("node", script, port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "bauleiter-test-stub.log"))
            .start()
            .also { p ->
                Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
                val deadline = System.currentTimeMillis() + 15_000
                while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                    check(p.isAlive && System.currentTimeMillis() < deadline) { "stub did not start" }
                    Thread.sleep(100)
                }
            }
    }

    fun start() {
        process
    }

    /** POSTs JSON to a stub route such as "/__stub/latest-release". */
    fun post(path: String, json: String): Int {
        start()
        val conn = URI("http://127.0.0.1:$port$path").toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(json.toByteArray()) }
        return conn.responseCode.also { conn.disconnect() }
    }

    fun uniqueEmail(prefix: String) = "$prefix-${System.nanoTime()}@example.test"
}
