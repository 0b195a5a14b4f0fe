// A stand-in for the upload server, which lies outside this repository: it keeps each artifact's bytes
// in memory and answers the three calls that ArtifactUploadWorker makes. It binds to loopback.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class UploadServer(private val token: String, port: Int = 0) {
  class Artifact(val id: String, val byteSize: Long) {
    val bytes = ByteArrayOutputStream()
    var status = "PENDING"
  }

  private val sessions = ConcurrentHashMap<String, MutableList<Artifact>>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

  init {
    server.createContext("/sessions/") { exchange ->
      try {
        answer(exchange)
      } finally {
        exchange.close()
      }
    }
  }

  fun start(): UploadServer = apply { server.start() }
  fun stop() = server.stop(0)

  /** Sets up a session's artifact, holding the bytes already received. */
  fun addArtifact(sessionId: String, artifactId: String, byteSize: Long, held: ByteArray = ByteArray(0)) {
    val artifact = Artifact(artifactId, byteSize).apply { bytes.write(held) }
    sessions.getOrPut(sessionId) { mutableListOf() }.add(artifact)
  }

  fun artifact(sessionId: String, artifactId: String): Artifact? = sessions[sessionId]?.find { it.id == artifactId }

  // GET /sessions/{session}, PATCH /sessions/{session}/artifacts/{artifact},
  // POST /sessions/{session}/artifacts/{artifact}/finalize
  @Synchronized
  private fun answer(exchange: HttpExchange) {
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return reply(exchange, 401, "{}")
    val parts = exchange.requestURI.path.trim('/').split('/')
    val artifacts = sessions[parts.getOrNull(1)] ?: return reply(exchange, 404, "{}")
    val artifact = artifacts.find { it.id == parts.getOrNull(3) }
    when {
      exchange.requestMethod == "GET" && parts.size == 2 -> {
        val items = artifacts.joinToString(",") {
          """{"id":"${it.id}","status":"${it.status}","byteSize":${it.byteSize},"uploadedByteSize":${it.bytes.size()}}"""
        }
        reply(exchange, 200, """{"session":{"artifacts":[$items]}}""")
      }
      artifact == null -> reply(exchange, 404, "{}")
      exchange.requestMethod == "PATCH" && parts.size == 4 -> {
        // A chunk is appended only at the offset where the held bytes end.
        if (exchange.requestHeaders.getFirst("Upload-Offset")?.toLongOrNull() != artifact.bytes.size().toLong()) {
          return reply(exchange, 409, """{"uploadedByteSize":${artifact.bytes.size()}}""")
        }
        artifact.bytes.write(exchange.requestBody.readBytes())
        reply(exchange, 200, """{"uploadedByteSize":${artifact.bytes.size()}}""")
      }
      exchange.requestMethod == "POST" && parts.getOrNull(4) == "finalize" -> {
        if (artifact.bytes.size().toLong() != artifact.byteSize) return reply(exchange, 409, """{"status":"${artifact.status}"}""")
        artifact.status = "READY"
        reply(exchange, 200, """{"status":"READY"}""")
      }
      else -> reply(exchange, 405, "{}")
    }
  }

  private fun reply(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}

/** Arguments: port (0 for a free one), token, then a session id, an artifact id and its byte size. */
fun main(args: Array<String>) {
  val server = UploadServer(args[1], args[0].toInt())
  if (args.size >= 5) server.addArtifact(args[2], args[3], args[4].toLong())
  server.start()
  println("Servidor de envio em ${server.baseUrl}/sessions/")
}
