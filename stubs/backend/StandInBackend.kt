// Stand-in for the app's backend server (the REST API under /api and the S3 presigned photo storage),
// written for tests and the start command. Listens on 127.0.0.1 with the JDK's HttpServer; all state is
// in memory, seeded from seed.json. The app's base URL is `origin + "/api"`.
package com.evvanex.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class StandInBackend(seedJson: String = Seed.defaultJson(), private val port: Int = 0) {
    private val state = BackendState(Seed.parse(seedJson)) { origin }
    private val log = CopyOnWriteArrayList<String>()
    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null

    /** Called with (mobile, otp) each time an OTP is issued; the start command prints it. */
    @Volatile var otpListener: ((mobile: String, otp: String) -> Unit)? = null

    /** While true every connection is dropped unanswered, as when the device has no network. */
    @Volatile var unreachable = false

    /** "http://127.0.0.1:PORT"; only valid after [start]. */
    val origin: String get() = "http://127.0.0.1:${server?.address?.port ?: error("StandInBackend is not started")}"

    /** The app's ApiEndpoints.baseUrl equivalent: origin + "/api". */
    val apiBase: String get() = "$origin/api"

    fun start(): StandInBackend = apply {
        check(server == null) { "already started" }
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        http.createContext("/") { ex -> handle(ex) }
        http.executor = pool
        http.start()
        executor = pool
        server = http
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()?.also { executor?.awaitTermination(2, TimeUnit.SECONDS) }
        server = null
        executor = null
    }

    // ---- read accessors for tests (deep copies, taken under the state lock) ----

    fun lastOtp(mobile: String): String? = read { otps[mobile] }
    fun surveys(): List<Map<String, Any?>> = read { Json.copy(surveys.values.toList()) }
    fun survey(id: Int): Map<String, Any?>? = read { surveys[id]?.let { Json.copy(it) } }
    fun landowners(): List<Map<String, Any?>> = read { Json.copy(landowners.values.toList()) }
    fun photosOf(surveyId: Int): List<Map<String, Any?>> = read { Json.copy(photosOf(surveyId)) }
    fun photoBytes(photoId: Int): ByteArray? = read { photos[photoId]?.let { uploads[it["s3_key"]]?.bytes?.copyOf() } }
    fun fieldTracks(): List<Map<String, Any?>> = read { Json.copy(tracks.values.toList()) }
    fun mbRecord(surveyId: Int): Map<String, Any?>? = read { mbRecords[surveyId]?.let { Json.copy(it) } }
    /** The server-side act-as target of the session holding [token], if any. */
    fun actAsOf(token: String): Int? = read { sessions[token]?.actAs }
    /** "METHOD /path?query" of every request received, oldest first. */
    fun requests(): List<String> = log.toList()

    private fun <T> read(block: BackendState.() -> T): T = synchronized(state.lock) { state.block() }

    // ---- routing ----

    private class Route(val method: String, pattern: String, val fn: BackendState.(Call, List<String>) -> Reply) {
        val regex = Regex(pattern)
    }

    private val routes = listOf(
        Route("POST", "auth/request_otp") { c, _ -> requestOtp(c) { m, otp -> otpListener?.invoke(m, otp) } },
        Route("POST", "auth/login") { c, _ -> login(c) },
        Route("GET", "evvanex/users/switchable") { c, _ -> switchableUsers(c) },
        Route("POST", "evvanex/act-as") { c, _ -> actAs(c) },
        Route("POST", "evvanex/act-as/clear") { c, _ -> clearActAs(c) },
        Route("GET", "evvanex/user/projects") { c, _ -> userProjects(c) },
        Route("GET", "evvanex/dashboard/village") { c, _ -> dashboard(c) },
        Route("GET", "evvanex/land-types") { c, _ -> sessionUser(c); landTypesList(c) },
        Route("GET", "evvanex/trees") { c, _ -> sessionUser(c); treesList(c) },
        Route("GET", "evvanex/departments") { c, _ -> sessionUser(c); departmentsList(c) },
        Route("GET", "evvanex/photo-types") { c, _ -> sessionUser(c); photoTypesList() },
        Route("GET", "evvanex/landowners") { c, _ -> landownersList(c) },
        Route("POST", "evvanex/landowners") { c, _ -> createLandownersBatch(c) },
        Route("POST", "evvanex/landowner") { c, _ -> createLandowner(c) },
        Route("PATCH", "evvanex/landowner/(\\d+)") { c, g -> patchLandowner(c, g[0].toInt()) },
        Route("GET", "evvanex/surveys") { c, _ -> surveysList(c) },
        Route("POST", "evvanex/survey") { c, _ -> createSurvey(c) },
        Route("POST", "evvanex/survey/photos") { c, _ -> attachPhotos(c) },
        Route("GET", "evvanex/survey/(\\d+)") { c, g -> getSurvey(c, g[0].toInt()) },
        Route("PATCH", "evvanex/survey/(\\d+)") { c, g -> patchSurvey(c, g[0].toInt()) },
        Route("DELETE", "evvanex/survey/(\\d+)") { c, g -> deleteSurvey(c, g[0].toInt()) },
        Route("POST", "evvanex/survey/(\\d+)/owners") { c, g -> postOwners(c, g[0].toInt()) },
        Route("POST", "evvanex/survey/(\\d+)/field-survey") { c, g -> postFieldSurvey(c, g[0].toInt()) },
        Route("POST", "evvanex/s3/presigned-urls") { c, _ -> presign(c) },
        Route("DELETE", "evvanex/photo/(\\d+)") { c, g -> deletePhoto(c, g[0].toInt()) },
        Route("GET", "evvanex/photo/(\\d+)/content") { c, g -> photoContent(c, g[0].toInt()) },
        Route("GET", "evvanex/coal/context") { c, _ -> coalContext(c) },
        Route("GET", "evvanex/coal/khasras") { c, _ -> coalKhasras(c) },
        Route("GET", "evvanex/coal/house-details") { c, _ -> coalHouseDetails(c) },
        Route("GET", "evvanex/coal/survey/(\\d+)/mb") { c, g -> getMb(c, g[0].toInt()) },
        Route("POST", "evvanex/coal/survey/(\\d+)/mb") { c, g -> postMb(c, g[0].toInt()) },
        Route("GET", "evvanex/dfccil/context") { c, _ -> dfccilContext(c) },
        Route("GET", "evvanex/dfccil/khasras") { c, _ -> dfccilKhasras(c) },
        Route("GET", "evvanex/dfccil/land-types") { c, _ -> dfccilLandTypes(c) },
        Route("GET", "evvanex/dfccil/trees") { c, _ -> dfccilTrees(c) },
        Route("GET", "evvanex/form10/download") { c, _ -> form10Village(c) },
        Route("GET", "evvanex/form10/survey/download") { c, _ -> form10Survey(c) },
    )

    private fun handle(ex: HttpExchange) {
        if (unreachable) return ex.close()
        try {
            val reply = try {
                dispatch(ex)
            } catch (e: HttpError) {
                Reply(e.status, mapOf("success" to false, "message" to e.message))
            } catch (e: Exception) {
                Reply(500, mapOf("success" to false, "message" to "Stand-in backend error: $e"))
            }
            val body = reply.bytes ?: reply.render?.invoke() ?: Json.gson.toJson(reply.json ?: emptyMap<String, Any>()).toByteArray()
            ex.responseHeaders.set("Content-Type", reply.contentType)
            if (reply.status == 204) ex.sendResponseHeaders(204, -1)
            else { ex.sendResponseHeaders(reply.status, body.size.toLong()); ex.responseBody.write(body) }
        } catch (_: Exception) {
            // the client went away
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val method = ex.requestMethod.uppercase()
        val rawPath = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        log += "$method $rawPath" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val bytes = ex.requestBody.readBytes()
        when {
            // Uploads and downloads for S3-style storage are served by this same server, outside
            // the /api prefix, with no Bearer check. The Content-Type header of the PUT is
            // ignored: the stored type comes from the file-name extension at presign time (".png"
            // or else JPEG). Real S3 stores the Content-Type sent with the PUT.
            rawPath.startsWith("/upload/") && method == "PUT" ->
                return read { receiveUpload(decode(rawPath.removePrefix("/upload/")), query, bytes) }
            rawPath.startsWith("/files/") && method == "GET" ->
                return read { storedFile(decode(rawPath.removePrefix("/files/"))) }
            !rawPath.startsWith("/api/") -> fail(404, "Not found: $rawPath")
        }
        val path = decode(rawPath.removePrefix("/api/")).trimEnd('/')
        val candidates = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
        if (candidates.isEmpty()) fail(404, "No such endpoint: $path")
        val (route, groups) = candidates.firstOrNull { it.first.method == method } ?: fail(405, "$method not allowed on $path")
        val body = if (method in setOf("POST", "PATCH", "PUT")) Json.parseObject(bytes.toString(Charsets.UTF_8)) else emptyMap()
        val isAuth = path.startsWith("auth/")
        val session = if (isAuth) null else {
            val header = ex.requestHeaders.getFirst("Authorization")?.trim().orEmpty()
            if (!header.startsWith("Bearer ", ignoreCase = true)) fail(401, "Authentication required")
            read { sessions[header.substring(7).trim()] } ?: fail(401, "Invalid or expired token")
        }
        val call = Call(method, path, query, body, session, ex.requestHeaders.getFirst("X-Act-As-User-Id"))
        return read { route.fn(this, call, groups) }
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val k = part.substringBefore('=')
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(part.substringAfter('=', ""), Charsets.UTF_8)
        }

    companion object {
        /** Starts a stand-in with the default seed on an ephemeral port. */
        @JvmStatic
        fun startDefault(): StandInBackend = StandInBackend().start()

        /**
         * One stand-in per JVM, started on first use, with the app pointed at it through the
         * system property that ApiEndpoints reads.
         */
        @JvmStatic
        val shared: StandInBackend by lazy {
            startDefault().also { System.setProperty("evvanex.api.origin", it.origin) }
        }
    }
}
