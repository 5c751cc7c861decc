// Stand-in for the app's backend API server (the endpoints of com.dalmeren.hm.ApiService), which cannot be had.
// A local HTTP server on plain JDK HttpServer: it parses each request (form, JSON or multipart), records it, and
// lets Store do the real work on data held in memory from seed.json.
package stub.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder

class ApiServer(private val seedResource: String = "seed.json") {
    private val store = Store()
    private val log = mutableMapOf<String, MutableList<JsonObject>>()
    private val failures = mutableMapOf<String, Int>()
    private var server: HttpServer? = null

    /** The live data: users, groups, jobCards (with their activities, takers and checklist), conversations, checklistEntries. */
    val db: JsonObject get() = store.db
    val url: String get() = "http://localhost:${server!!.address.port}/"

    init { reset() }

    fun start(port: Int = 0): ApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    /** Reloads the seed and forgets the recorded requests. */
    @Synchronized fun reset() { store.load(readSeed()); log.clear(); failures.clear() }

    /** Answers each later call to that endpoint with this HTTP status, as a failing server does, until reset(). */
    @Synchronized fun fail(path: String, status: Int) { failures[path.trim('/')] = status }

    /** The bytes of an uploaded file, by the name the server gave it. */
    @Synchronized fun file(name: String): ByteArray? = store.files[name]

    /** Bodies received at that endpoint, in order. */
    @Synchronized fun requests(path: String): List<JsonObject> = log[path.trim('/')].orEmpty().toList()

    private fun readSeed(): JsonObject {
        val text = javaClass.classLoader.getResourceAsStream(seedResource)?.use { it.readBytes().decodeToString() }
            ?: File("stubs/api", seedResource).readText()
        return JsonParser.parseString(text).asJsonObject
    }

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.trim('/')
        // A GET whose path ends in a stored file's name answers that file, typed by its extension.
        val stored = synchronized(this) { store.files[name.substringAfterLast('/')] }
        if (ex.requestMethod == "GET" && stored != null) {
            return reply(ex, 200, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", stored)
        }
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val raw = ex.requestBody.readBytes()
        var status = 200
        val answer = synchronized(this) {
            try {
                val parts = if (type.startsWith("multipart/")) multipart(type, raw) else emptyList()
                val body = when {
                    parts.isNotEmpty() -> parts.first { it.second.isNotEmpty() }.let { (field, file, bytes) ->
                        JsonObject().apply { addProperty("name", field); addProperty("fileName", file); addProperty("size", bytes.size) }
                    }
                    type.contains("json") -> JsonParser.parseString(raw.decodeToString()).asJsonObject
                    else -> form(raw.decodeToString())
                }
                log.getOrPut(name) { mutableListOf() }.add(body)
                failures[name]?.let { status = it; return@synchronized Store.res(1, "Server error") }
                store.call(name, body, parts) ?: Store.res(1, "Unknown endpoint $name").also { status = 404 }
            } catch (e: Exception) {
                status = 400
                Store.res(1, "Bad request: ${e.message}")
            }
        }
        reply(ex, status, "application/json; charset=utf-8", Gson().toJson(answer).toByteArray())
    }

    private fun reply(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String) = JsonObject().apply {
        text.split('&').filter { it.isNotEmpty() }.forEach {
            addProperty(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
        }
    }

    /** (field name, file name, bytes) of each part. */
    private fun multipart(type: String, raw: ByteArray): List<Triple<String, String, ByteArray>> {
        val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim('"')
        return String(raw, Charsets.ISO_8859_1).split(boundary).drop(1).filter { !it.startsWith("--") }.map { part ->
            val head = part.substringBefore("\r\n\r\n")
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            fun attr(a: String) = Regex("(?<![a-z])$a=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            Triple(attr("name"), attr("filename"), data.toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println(ApiServer().start(args.getOrNull(0)?.toInt() ?: 8080).url)
        }
    }
}
