/*
 * STAND-IN: a small working replacement of the Solrinia string API server, which can't be had
 * here. It serves the endpoints that SolriniaApi declares over HTTPS on localhost, computing each
 * answer from its data file (stubs/string-api-data.json) and from the changes a test makes.
 * Used by the tests and the example only; it is not part of the SDK.
 */
package com.solrinia.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.solrinia.sdk.utils.IntegrityVerifier
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StringApiStubServer(dataFile: File = File("stubs/string-api-data.json")) {

    class StringRecord(
        val id: Int, val languageCode: String, val key: String, var value: String,
        val createdAt: String, var updatedAt: String, var deleted: Boolean
    )

    class Experiment(val experimentId: String, val experimentKey: String, val variants: List<String>, val startedAt: String)

    class Faq(
        val id: Int, val languageCode: String, val tag: String, val subTags: List<String>, val question: String,
        val answer: String, val appId: String, val createdAt: String, val updatedAt: String, val deleted: Boolean
    )

    class Data(
        val apiToken: String,
        val languages: MutableList<Map<String, Any>>,
        val strings: MutableList<StringRecord>,
        var experiments: MutableList<Experiment>,
        val faqs: MutableList<Faq>
    )

    val data: Data = Gson().fromJson(dataFile.readText(), Data::class.java)

    /** Endpoint path (such as "strings-v2/meta") to the status it answers with instead */
    val failures = mutableMapOf<String, Int>()

    /** Requests served, as "path?query" */
    val requests = mutableListOf<String>()

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "https://localhost:${server.address.port}/api/"

    fun start(): StringApiStubServer {
        // Inside Robolectric Conscrypt is the first provider: TLS and PKIX come from it.
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        File(System.getProperty("solrinia.test.serverKeystore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/api/client/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Adds or changes a string, stamped now */
    @Synchronized
    fun putString(lang: String, key: String, value: String) {
        val now = timestamp(System.currentTimeMillis())
        val existing = data.strings.find { it.languageCode == lang && it.key == key }
        if (existing == null) {
            data.strings.add(StringRecord((data.strings.maxOfOrNull { it.id } ?: 0) + 1, lang, key, value, now, now, false))
        } else {
            existing.value = value
            existing.updatedAt = now
            existing.deleted = false
        }
    }

    /** Deletes a string, stamped now; updates since then report it as deleted */
    @Synchronized
    fun deleteString(lang: String, key: String) {
        data.strings.filter { it.languageCode == lang && it.key == key }.forEach {
            it.deleted = true
            it.updatedAt = timestamp(System.currentTimeMillis())
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/client/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        requests.add("$path?${exchange.requestURI.rawQuery ?: ""}")
        if (exchange.requestHeaders.getFirst("X-API-Token") != data.apiToken) {
            return send(exchange, 401, error("UNAUTHORIZED", "Missing or invalid X-API-Token"))
        }
        failures[path]?.let { return send(exchange, it, error("FORCED", "Status $it")) }
        val lang = query["languageCode"] ?: ""
        val deviceId = exchange.requestHeaders.getFirst("X-Device-ID")
        val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
        when (path) {
            "strings-v2/catalog", "strings-v2/meta" -> {
                val live = data.strings.filter { it.languageCode == lang && !it.deleted }
                val strings = live.associate { it.key to it.value }
                val etag = IntegrityVerifier.generateCatalogETag(strings)
                if (IntegrityVerifier.etagsMatch(ifNoneMatch, etag)) return send(exchange, 304, null, etag)
                val lastUpdated = live.maxOfOrNull { it.updatedAt } ?: timestamp(0)
                val body = if (path.endsWith("meta")) {
                    mapOf("etag" to etag, "lastUpdated" to lastUpdated, "version" to 2,
                        "checksum" to IntegrityVerifier.calculateCatalogChecksum(strings),
                        "activeExperimentCount" to data.experiments.size)
                } else {
                    mapOf("etag" to etag, "lastUpdated" to lastUpdated, "strings" to strings,
                        "metadata" to mapOf("version" to 2, "totalCount" to strings.size, "language" to lang),
                        "checksum" to IntegrityVerifier.calculateCatalogChecksum(strings),
                        "experiments" to assignments(deviceId))
                }
                send(exchange, 200, mapOf("success" to true, "data" to body), etag)
            }
            "strings-v2/updates" -> {
                val since = Instant.parse(query["since"]).toEpochMilli()
                val changed = data.strings.filter { it.languageCode == lang && millis(it.updatedAt) > since }
                    .sortedWith(compareBy({ millis(it.updatedAt) }, { it.id }))
                val page = page(changed, query)
                send(exchange, 200, mapOf(
                    "updates" to page.first.map { mapOf("id" to it.id, "key" to it.key, "value" to it.value,
                        "languageCode" to it.languageCode, "appId" to "stub", "userId" to "stub",
                        "createdAt" to it.createdAt, "updatedAt" to it.updatedAt, "deleted" to it.deleted) },
                    "nextCursor" to page.second, "hasMore" to (page.second != null), "count" to page.first.size,
                    "timestamp" to timestamp(System.currentTimeMillis()), "experiments" to assignments(deviceId)))
            }
            "languages" -> {
                val onlyActive = query["onlyActive"] == "true"
                send(exchange, 200, mapOf("success" to true,
                    "data" to data.languages.filter { !onlyActive || it["isActive"] == true }))
            }
            "faqs/catalog", "faqs/meta" -> {
                val live = data.faqs.filter { it.languageCode == lang && !it.deleted && (query["tag"] ?: it.tag) == it.tag }
                val etag = IntegrityVerifier.generateETag(gson.toJson(live))
                if (IntegrityVerifier.etagsMatch(ifNoneMatch, etag)) return send(exchange, 304, null, etag)
                val lastUpdated = live.maxOfOrNull { it.updatedAt } ?: timestamp(0)
                val body = if (path.endsWith("meta")) {
                    mapOf("etag" to etag, "lastUpdated" to lastUpdated, "version" to 2, "totalCount" to live.size)
                } else {
                    mapOf("etag" to etag, "lastUpdated" to lastUpdated, "faqs" to live,
                        "metadata" to mapOf("version" to 2, "totalCount" to live.size, "language" to lang))
                }
                send(exchange, 200, mapOf("success" to true, "data" to body), etag)
            }
            "faqs/updates" -> {
                val since = Instant.parse(query["since"]).toEpochMilli()
                val page = page(data.faqs.filter { it.languageCode == lang && millis(it.updatedAt) > since }
                    .sortedWith(compareBy({ millis(it.updatedAt) }, { it.id })), query)
                send(exchange, 200, mapOf("success" to true, "data" to mapOf("updates" to page.first,
                    "nextCursor" to page.second, "hasMore" to (page.second != null), "count" to page.first.size,
                    "timestamp" to timestamp(System.currentTimeMillis()))))
            }
            else -> send(exchange, 404, error("NOT_FOUND", "No endpoint $path"))
        }
    }

    /** One page from the cursor (an offset) on; the cursor of the next page, or null on the last */
    private fun <T> page(items: List<T>, query: Map<String, String>): Pair<List<T>, String?> {
        val offset = query["cursor"]?.toInt() ?: 0
        val limit = query["limit"]?.toInt() ?: 100
        val end = minOf(items.size, offset + limit)
        return items.subList(minOf(offset, end), end) to (if (end < items.size) end.toString() else null)
    }

    /** Each experiment's variant for a device, the same for the same device every time */
    private fun assignments(deviceId: String?): Map<String, Any> {
        if (deviceId == null) return emptyMap()
        return data.experiments.associate { experiment ->
            val variant = experiment.variants[Math.floorMod("$deviceId:${experiment.experimentKey}".hashCode(), experiment.variants.size)]
            experiment.experimentKey to mapOf("experimentId" to experiment.experimentId,
                "experimentKey" to experiment.experimentKey, "variantName" to variant, "assignedAt" to experiment.startedAt)
        }
    }

    private fun error(code: String, message: String) =
        mapOf("success" to false, "error" to mapOf("code" to code, "message" to message), "message" to message)

    private fun send(exchange: HttpExchange, status: Int, body: Any?, etag: String? = null) {
        etag?.let { exchange.responseHeaders.add("ETag", it) }
        exchange.responseHeaders.add("Content-Type", "application/json")
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            val bytes = gson.toJson(body).toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    companion object {
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        fun timestamp(millis: Long): String = FORMAT.format(Instant.ofEpochMilli(millis))

        fun millis(timestamp: String): Long = Instant.parse(timestamp).toEpochMilli()
    }
}
