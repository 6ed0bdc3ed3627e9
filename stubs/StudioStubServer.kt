// A stand-in for the Studio API server, for runs and tests on this machine: it serves the calls
// that StudioRepository makes, on 127.0.0.1, computing each reply from the request and the data
// in stubs/studio-data.json (users with their passwords, apps, reviews). Sessions and profile
// changes live in memory only.
package studiostub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StudioStubServer(dataFile: File = File("stubs/studio-data.json")) {
    private val data = JSONObject(dataFile.readText())
    private val users = data.getJSONArray("users").objects()
    private val apps = data.getJSONArray("apps").objects()
    private val sessions = mutableMapOf<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (code, reply) = try { route(exchange) } catch (e: Exception) { 500 to failure(e.toString()) }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }.let(::JSONObject)
        when (path) {
            "/api/auth/login" -> {
                val user = users.firstOrNull {
                    it.getString("email").equals(body.optString("email"), true) &&
                        it.getString("password") == body.optString("password")
                } ?: return 401 to failure("Wrong email or password.")
                val token = UUID.randomUUID().toString()
                sessions[token] = user
                return 200 to JSONObject().put("token", token).put("user", publicUser(user))
            }
            "/api/catalog" -> return 200 to JSONObject()
                .put("items", JSONArray(apps.take(query["limit"]?.toInt() ?: apps.size).map(::catalogEntry)))
            "/api/listing-reviews" -> return 200 to JSONObject().put("reviews", reviewsOf(query["listingId"]))
            "/api/listing-analytics" -> {
                val listing = apps.firstOrNull { listingIdOf(it) == query["listingId"] } ?: return 404 to failure("Listing not found")
                val analytics = JSONObject(summary(listing), arrayOf("views", "visits", "downloads", "ratingAvg", "ratingCount"))
                return 200 to JSONObject().put("analytics", analytics)
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val user = sessions[token] ?: return 401 to failure("Invalid session")
        val studioApps = apps.filter { it.optBoolean("studio") && it.getString("developerUid") == user.getString("uid") }
        return when {
            path == "/api/auth/me" -> 200 to JSONObject().put("user", publicUser(user))
            path == "/api/auth/profile" -> {
                user.put("displayName", body.optString("displayName")).put("photoUrl", body.optString("photoUrl"))
                    .put("email", body.optString("email", user.getString("email")))
                200 to JSONObject().put("user", publicUser(user))
            }
            path == "/api/studio/apps" -> 200 to JSONObject().put("apps", JSONArray(studioApps.map(::summary)))
            path.startsWith("/api/studio/apps/") && path.endsWith("/dashboard") -> {
                val id = URLDecoder.decode(path.removePrefix("/api/studio/apps/").removeSuffix("/dashboard"), "UTF-8")
                val app = studioApps.firstOrNull { it.getString("id") == id } ?: return 404 to failure("App not found")
                200 to JSONObject().put("game", summary(app)).put("minuteStats", app.optJSONArray("minuteStats") ?: JSONArray())
                    .put("dailyStats", dailyStats(app)).put("reviews", reviewsOf(listingIdOf(app)))
            }
            else -> 404 to failure("Not found")
        }
    }

    private fun publicUser(user: JSONObject) = JSONObject(user.toString()).apply { remove("password") }

    private fun catalogEntry(app: JSONObject) =
        JSONObject(app, arrayOf("id", "listingId", "name", "platform", "category", "status", "developerUid"))

    /** The app without its raw stats, with its rating worked out from its reviews. */
    private fun summary(app: JSONObject): JSONObject {
        val ratings = reviewsOf(listingIdOf(app)).objects().map { it.getDouble("rating") }
        return JSONObject(app.toString()).apply {
            listOf("studio", "daily", "minuteStats").forEach { remove(it) }
            put("ratingCount", ratings.size).put("ratingAvg", if (ratings.isEmpty()) 0.0 else ratings.average())
        }
    }

    /** Rows of [downloads, impressions, clickthroughs, favorites, ratingSum, ratingCount], a day each from "from". */
    private fun dailyStats(app: JSONObject): JSONArray {
        val daily = app.optJSONObject("daily") ?: return JSONArray()
        val from = LocalDate.parse(daily.getString("from"))
        val rows = daily.getJSONArray("rows")
        return JSONArray((0 until rows.length()).map { day ->
            val row = rows.getJSONArray(day)
            JSONObject().put("date", from.plusDays(day.toLong()).toString()).put("downloads", row.getLong(0))
                .put("impressions", row.getLong(1)).put("clickthroughs", row.getLong(2)).put("favorites", row.getLong(3))
                .put("ratingSum", row.getDouble(4)).put("ratingCount", row.getLong(5))
        })
    }

    private fun listingIdOf(app: JSONObject) = app.optString("listingId", app.getString("id"))

    private fun reviewsOf(listingId: String?) = data.getJSONObject("reviews").optJSONArray(listingId.orEmpty()) ?: JSONArray()

    private fun failure(message: String) = JSONObject().put("error", message)

    companion object {
        /** One server for this class loader, with the app's API base setting pointed at it. */
        val shared by lazy { StudioStubServer().also { System.setProperty("studio.api.base", it.baseUrl) } }
    }
}

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
