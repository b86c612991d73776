/*
 * Starts a Java source file from stubs/ as a separate JVM process on a chosen port, sends its
 * output to a log under target/, and blocks until the port accepts connections. close() kills the
 * process and waits for it to end.
 */
package de.dalsanex.buddy

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Runs one of the stand-ins in stubs/ as its own process on a free loopback port. */
class StubProcess(source: String, vararg args: String) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port. The socket is closed at once so the child process
     * can bind that port.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process: Process

    init {
        // The child process uses the current JVM's own executable and falls back to "java" when
        // that is unknown.
        val java = ProcessHandle.current().info().command().orElse("java")
        process = ProcessBuilder(listOf(java, File("stubs", source).path, port.toString()) + args)
            .redirectErrorStream(true).redirectOutput(File("target/${source.substringBefore('.')}.log")).start()
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 50 ms until a connection succeeds. check throws if the process has died or
        // 30 seconds have passed.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "$source did not start" }
            Thread.sleep(50)
        }
    }

    override fun close() {
        process.destroyForcibly().waitFor()
    }
}
