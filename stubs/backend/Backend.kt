// Stand-in for the app's REST backend: APIProtocol's calls and the chat service (ChatService), served by okhttp3's
// MockWebServer on this machine's loopback from in-memory state (State.kt) and the seed data in seed.json; with it,
// a stand-in for the map tile server that osmdroid downloads from.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class Backend private constructor(private val server: MockWebServer) {

    /** The base address for the app's alternate-server setting; like R.string.root_url, it has no trailing "/". */
    val url = "http://127.0.0.1:${server.port}"
    /** Every call received, oldest first. */
    val requests: MutableList<Received> = CopyOnWriteArrayList()
    /** "METHOD /path" to an HTTP code: such calls fail with that code until the entry is removed. */
    val failures: MutableMap<String, Int> = ConcurrentHashMap()
    /** "METHOD /path" to milliseconds: the answers to such calls are held that long before they are sent, as a slow network would. */
    val delays: MutableMap<String, Long> = ConcurrentHashMap()
    val users: MutableList<User> = CopyOnWriteArrayList()
    val logs: MutableList<Log> = CopyOnWriteArrayList()
    val posts: MutableList<Post> = CopyOnWriteArrayList()
    val sessions: MutableList<Session> = CopyOnWriteArrayList()
    val chats: MutableList<Chat> = CopyOnWriteArrayList()
    private val chatUsers = mutableListOf<ChatUser>()
    private val onboardings = mutableMapOf<String, JsonObject>()
    private val media = mutableMapOf<String, ByteArray>()
    private val gson = Gson()
    private val seed: JsonObject
    private val image: ByteArray
    private val tileCertificate = HeldCertificate.Builder().addSubjectAlternativeName("*.tile.openstreetmap.org").build()
    private val tiles = MockWebServer()
    /** The map tile server (osmdroid's default source, reached through this HTTP proxy): every tile is the seed image. */
    val tileProxy: Proxy
    /** What trusts the tile server's certificate, made here. */
    val tileTrust = HandshakeCertificates.Builder().addTrustedCertificate(tileCertificate.certificate()).build().sslSocketFactory()!!
    /** The paths of the map tiles asked for. */
    val tileRequests: MutableList<String> = CopyOnWriteArrayList()
    private var seq = 100

    init {
        val text = javaClass.getResource("/seed.json")!!.readText().replace("{base}", url)
        seed = JsonParser.parseString(text).asJsonObject
        image = Base64.getDecoder().decode(seed.s("image"))
        val clip = silence(seconds = 1)
        Regex(Regex.escape("$url/media/") + "([\\w.-]+)").findAll(text).forEach {
            val name = it.groupValues[1]
            media[name] = if (name.endsWith(".png")) image else clip
        }
        fillChecksums(seed)
        seed.a("users").forEach { j ->
            register(User(j.s("id")!!, j.s("name")!!, j.s("email")!!, j.s("password")!!).apply {
                imageUrl = j.s("imageUrl").orEmpty(); instagram = j.s("instagram"); gender = j.s("gender")
                birthdate = j.s("birthdate"); height = j.i("height"); weight = j.f("weight"); weightGoal = j.f("weightGoal")
            }, false)
        }
        seed.a("users").forEach { j ->
            j.a("posts").forEach { p ->
                val at = LocalDateTime.now().minusHours(p.i("hoursAgo").toLong())
                posts += Post(newId("post"), user(j.s("id")!!)!!, p.s("text")!!, p.s("contentType")!!, p.s("image"), at).apply {
                    p.arr("likes").forEach { likes += user(it)!! to at }
                    p.a("comments").forEach { comments += Comment(newId("c"), user(it.s("userId")!!)!!, it.s("text")!!, at) }
                }
            }
        }
        seed.o("nutritionist")!!.let { chatUsers += ChatUser(1, it.s("name"), it.s("avatarUrl"), "nutritionist", "en", null) }
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request).apply {
                delays["${request.method} ${request.requestUrl!!.encodedPath()}"]?.let { setHeadersDelay(it, TimeUnit.MILLISECONDS) }
            }
        })
        // the proxy's CONNECT opens a TLS tunnel to this server, which answers for any tile host
        tiles.useHttps(HandshakeCertificates.Builder().heldCertificate(tileCertificate).build().sslSocketFactory(), true)
        tiles.setDispatcher(object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") peek() else {
                tileRequests += request.path!!
                failures["GET /tiles"]?.let { MockResponse().setResponseCode(it) } ?: MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(image))
            }
        })
        tiles.start(InetAddress.getByName("127.0.0.1"), 0)
        tileProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tiles.port))
    }

    fun shutdown() {
        server.shutdown()
        tiles.shutdown()
    }

    /** The user with this id or token. */
    fun user(idOrToken: String): User? = users.find { it.id == idOrToken || it.token == idOrToken }

    /** Registers a user as the onboarding chat does, with a training plan unless [plan] is false. */
    @Synchronized
    fun addUser(name: String, email: String, password: String = "secret1", plan: Boolean = true) =
        register(User(newId("u"), name, email, password), plan)

    private fun register(u: User, plan: Boolean) = u.apply {
        settings += seed.o("settings")!!.entrySet().map { it.key to it.value.asString }
        if (plan) makePlan(this, spread(seed.o("plan")!!.i("defaultDays")), "beginner")
        users += this
    }

    /** A message of the nutritionist in the chat service's chat [chatId], as its own app would send it. */
    @Synchronized
    fun nutritionistSays(chatId: Long, text: String) {
        chat(chatId).run { messages += ChatMessage(messages.size + 1L, id, text, chatUsers[0], LocalDateTime.now().format(ISO)) }
    }

    @Synchronized
    private fun answer(r: RecordedRequest): MockResponse {
        val bytes = r.body.readByteArray()
        val path = r.requestUrl!!.encodedPath()
        requests += Received(r.method!!, r.path!!, String(bytes), r.getHeader("Authorization"))
        failures["${r.method} $path"]?.let { return json(it, mapOf("success" to false, "message" to "Failure set by a test")) }
        Regex("/stream/(\\d+)\\.(m3u8|aac)").matchEntire(path)?.takeIf { r.method == "GET" }?.let { return stream(it.groupValues[1].toInt(), it.groupValues[2]) }
        if (r.method == "GET" && path.startsWith("/media/")) media[path.removePrefix("/media/")]?.let {
            val type = if (path.endsWith(".png")) "image/png" else "audio/aac"
            return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(it))
        }
        val contentType = r.getHeader("Content-Type").orEmpty()
        val (body, file) = if (contentType.startsWith("multipart/")) multipart(contentType, bytes)
            else (runCatching { JsonParser.parseString(String(bytes)).asJsonObject }.getOrNull() ?: JsonObject()) to null
        return try {
            json(200, route("${r.method} $path", body, file, r.getHeader("Authorization"), r.requestUrl!!.queryParameter("lastMessageId")))
        } catch (e: Refusal) {
            json(e.code, mapOf("success" to false, "message" to e.message))
        }
    }

    private fun route(call: String, body: JsonObject, file: ByteArray?, token: String?, lastMessageId: String?): Any? {
        var g = listOf<String>()
        fun m(pattern: String) = Regex(pattern).matchEntire(call)?.also { g = it.groupValues } != null
        val me by lazy { users.find { it.token == token } ?: throw Refusal(401, "Not logged in") }
        fun authed(answer: Any?) = me.let { answer }
        val ok = mapOf("success" to true)
        return when {
            m("POST /onboarding") -> onboarding(body, users.find { it.token == token })
            m("GET /partners/([\\w-]+)") ->
                mapOf("success" to true, "metadata" to (seed.o("partners")!!.o(g[1]) ?: throw Refusal(404, "No such partner")))

            // the chat service, under whatever path its base URL has
            m("POST (/.*)?/users") -> chatUsers.find { it.externalId == body.s("externalId") && it.appId == body.s("appId") }
                ?: ChatUser(chatUsers.size + 1L, body.s("name"), body.s("avatarUrl"), body.s("externalId"), body.s("language"), body.s("appId"))
                    .also { chatUsers += it }
            m("POST (/.*)?/chats") -> chats.find { it.externalId == body.s("externalId") && it.appId == body.s("appId") }
                ?: Chat(chats.size + 1L, body.s("externalId"), body.s("appId"), body.s("language"),
                    (body.get("users") as? JsonArray)?.map { it.asLong }.orEmpty() + 1L, LocalDateTime.now().format(ISO)).also {
                    it.messages += ChatMessage(1, it.id, seed.o("nutritionist")!!.s("welcome")!!, chatUsers[0], it.date)
                    chats += it
                }
            m("GET (/.*)?/chats/(\\d+)/messages/?") -> chat(g[2].toLong()).messages.filter { it.id > (lastMessageId?.toLongOrNull() ?: 0) }
            m("POST (/.*)?/chats/(\\d+)/messages/?") -> chat(g[2].toLong()).run {
                val sender = chatUsers.find { it.id == body.s("sender")?.toLongOrNull() } ?: throw Refusal(400, "Unknown sender")
                val content = body.s("content")?.takeIf { it.isNotBlank() } ?: throw Refusal(400, "Empty message")
                messages += ChatMessage(messages.size + 1L, id, content, sender, LocalDateTime.now().format(ISO))
                messages.filter { it.id > (body.s("lastMessageId")?.toLongOrNull() ?: 0) }
            }

            m("GET /tos") -> authed(mapOf("success" to true, "tos" to seed.o("tos")))
            m("POST /tos/accept") -> if (body.s("id") == seed.o("tos")!!.s("id")) ok.also { me.pendingTos = false }
                else throw Refusal(400, "Unknown terms")
            m("POST /rating") -> if (body.i("rating") in 1..5) authed(ok) else throw Refusal(400, "Rating must be 1 to 5")

            m("GET /profile") -> profileReply(me, me)
            m("GET /profile/([\\w-]+)(/badges)?") -> profileReply(me, user(g[1]) ?: throw Refusal(404, "No such user"))
            m("POST /profile/avatar") -> profileReply(me, me.apply {
                imageUrl = store("avatar-${newId("")}.png", file ?: throw Refusal(400, "No image"))
            })
            m("POST /profile/(name|gender|birthdate|height|weight|weight_goal|instagram)") -> {
                fun positive(x: Float) = x.takeIf { it > 0 } ?: throw Refusal(400, "${g[1]} must be positive")
                when (g[1]) {
                    "name" -> me.name = body.s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "Empty name")
                    "gender" -> me.gender = body.s("gender")
                    "birthdate" -> me.birthdate = body.s("birthdate")
                    "height" -> me.height = positive(body.f("height")).toInt()
                    "weight" -> me.weight = positive(body.f("weight"))
                    "weight_goal" -> me.weightGoal = positive(body.f("weightGoal"))
                    else -> me.instagram = body.s("instagram")?.trim()?.removePrefix("@")
                }
                profileReply(me, me)
            }

            m("GET /feed") -> mapOf("success" to true, "posts" to posts.sortedByDescending { it.at }.map { feed(it, me) })
            m("POST /feed/([\\w-]+)/like") -> post(g[1]).let { p ->
                if (!p.likes.removeAll { it.first == me }) p.likes += me to LocalDateTime.now()
                mapOf("success" to true, "post" to feed(p, me))
            }
            m("GET /feed/([\\w-]+)/likes") -> mapOf("likes" to post(g[1]).likes.map { (u, at) ->
                mapOf("id" to "${g[1]}-${u.id}", "userId" to u.id, "userName" to u.name, "userImage" to u.imageUrl, "timestamp" to at.format(SHOWN))
            })
            m("GET /feed/([\\w-]+)/comments") -> comments(post(g[1]), me)
            m("POST /feed/([\\w-]+)/comment") -> post(g[1]).let { p ->
                val c = Comment(newId("c"), me, body.s("text")?.takeIf { it.isNotBlank() } ?: throw Refusal(400, "Empty comment"))
                p.comments += c
                mapOf("success" to true, "post" to feed(p, me), "comment" to comment(p, c, me))
            }
            m("POST /feed/([\\w-]+)/comment/([\\w-]+)") -> post(g[1]).let { p ->
                val c = p.comments.find { it.id == g[2] } ?: throw Refusal(404, "No such comment")
                if (c.user != me && p.user != me) throw Refusal(403, "Not your comment")
                p.comments -= c
                comments(p, me)
            }
            m("POST /feed/([\\w-]+)") -> post(g[1]).let { p ->
                if (p.user != me) throw Refusal(403, "Not your post")
                posts -= p
                ok
            }

            m("GET /chat") -> coach(me, null)
            m("POST /chat") -> coach(me, body)
            m("GET /weeks") -> weekList(me)
            m("GET /history") -> mapOf("success" to true, "logs" to logs.filter { it.user == me }.sortedByDescending { it.at }.map {
                mapOf("id" to it.id, "exercise" to it.exercise, "bonus" to "0", "duration" to it.minutes, "points" to it.points,
                    "timestamp" to it.at.format(SHOWN), "source" to it.source)
            })

            m("GET /exercises") -> authed(mapOf("success" to true, "exercises" to seed.a("exercises")))
            m("GET /exercise/([\\w-]+)") -> authed(mapOf("success" to true, "exercise" to (exercise(g[1]) ?: throw Refusal(404, "No such exercise"))))
            m("POST /log") -> log(me, body, file)
            m("POST /user_exercise/([\\w-]+)/delete") -> {
                logs -= logs.find { it.id == g[1] && it.user == me } ?: throw Refusal(404, "No such log")
                base(me)
            }

            m("GET /library") -> base(me, "collections" to seed.a("library").map { c ->
                mapOf("name" to c.s("name"), "items" to c.arr("items").map { libraryItem(me, it) })
            })
            m("GET /training/search") -> base(me, "trainings" to seed.a("library").flatMap { it.arr("items") }.distinct().map { libraryItem(me, it) },
                "tags" to (seed.a("trainings") + seed.a("extras")).flatMap { it.arr("tags") }.distinct())
            m("POST /training/search") -> authed(ok)
            m("GET /training/random/(\\d+)") -> base(me, "training" to generated("random", g[1].toInt(), emptyList()))
            m("GET /training/([\\w-]+)/filters") -> authed(mapOf("success" to true, "filters" to seed.a("filters")))
            m("POST /training/([\\w-]+)/generate") -> {
                val chosen = body.a("filters").flatMap { it.a("options") }.filter { it.b("value") }.mapNotNull { it.s("id") }
                base(me, "training" to generated(g[1], chosen.firstNotNullOfOrNull { it.toIntOrNull() } ?: 20, chosen.filter { it.toIntOrNull() == null }))
            }
            m("POST /(training|content)/([\\w-]+)/([\\w-]+)/session/(start|quit|complete)") -> ok.also {
                val at = runCatching { LocalDateTime.parse(body.s("at"), SQL) }.getOrDefault(LocalDateTime.now())
                sessions += Session(me, g[2], g[3], g[4], at, body.i("duration"))
            }
            m("GET /training/([\\w-]+)/([\\w-]+)") -> authed(mapOf("success" to true, "workout" to workout(training(g[1]), workoutOf(training(g[1]), g[2]))))
            m("GET /training/([\\w-]+)") -> trainingView(me, training(g[1])).let { t ->
                val done = (t["workouts"] as List<*>).count { (it as Map<*, *>)["completed"] == true }
                mapOf("success" to true, "training" to t,
                    "startButtonText" to if (done == 0) "Start" else if (done == t["workoutsCount"]) "Start again" else "Continue")
            }
            m("POST /tracker") -> authed(ok)
            m("POST /steps") -> ok.also { me.steps = body.i("steps") }

            m("GET /settings") -> me.settings
            m("POST /settings(/tracker|/alertSedentary|/alertExercise)?") -> me.settings.apply {
                listOf("tracker", "alertSedentary", "alertExercise").filter { g[1].isEmpty() || "/$it" == g[1] }.forEach { put(it, body.s(it).orEmpty()) }
            }

            m("GET /subscription/screen") -> authed(mapOf("success" to true, "subscriptionScreen" to seed.o("subscriptionScreen")))
            // receipts never validate here: no one becomes a subscriber through this stand-in
            m("POST /subscription") || m("POST /assinatura/numee/inapp") -> throw Refusal(402, "The receipt could not be validated")
            m("POST /v2/assinatura/assinatura/prepare") -> users.find { it.email.equals(body.s("email"), true) }
                ?.let { mapOf("token" to UUID.randomUUID().toString()) } ?: throw Refusal(404, "No such e-mail")
            m("POST /corporate/redeem") -> {
                val company = seed.o("corporate")!!.s(body.s("externalId").orEmpty().filter(Char::isDigit)) ?: throw Refusal(404, "This code is not valid")
                me.corporate = company
                mapOf("success" to true, "message" to "Code registered for $company.", "profile" to profile(me))
            }

            m("GET /plan") -> (me.plan ?: throw Refusal(404, "No plan")).let { p ->
                base(me, "trainingPlan" to mapOf("planId" to p.id, "active" to true, "planWeeks" to (0 until weeks()).map { week(me, p, it) }))
            }
            m("GET /plan/today") -> today(me)
            m("GET /plan/edit") -> (me.plan ?: throw Refusal(404, "No plan")).let { p ->
                base(me, "fields" to seed.o("plan")!!.a("fields").map { f ->
                    f.deepCopy().apply {
                        (get("options") as? JsonArray)?.forEach { o ->
                            val id = o.asJsonObject.s("id")!!
                            o.asJsonObject.addProperty("value", id == p.level || id.toIntOrNull()?.let { it in p.days } == true)
                        }
                        if (s("type") == "date") addProperty("textPreFill", p.start.format(DAY))
                    }
                })
            }
            m("POST /plan/update") -> {
                val fields = body.a("fields")
                fun chosen(id: String) = fields.filter { it.s("id") == id }.flatMap { it.a("options") }.filter { it.b("value") }.mapNotNull { it.s("id") }
                val days = chosen("days").mapNotNull { it.toIntOrNull() }.ifEmpty { throw Refusal(404, "No plan fits these parameters") }
                val start = fields.find { it.s("type") == "date" }?.s("textPreFill")?.let { runCatching { LocalDate.parse(it, DAY) }.getOrNull() }
                makePlan(me, days, chosen("level").firstOrNull() ?: me.plan?.level ?: "beginner", start ?: LocalDate.now())
                ok
            }
            m("GET /plan_weeks/([\\w-]+)/edit") -> planWeek(me, g[1]).let { (p, n) -> base(me, "planWeek" to week(me, p, n)) }
            m("POST /plan_weeks/([\\w-]+)/update") -> planWeek(me, g[1]).let { (p, n) ->
                body.a("weekDays").take(7).forEachIndexed { i, day ->
                    p.slots[n * 7 + i] = day.a("weekItems").filter { it.s("mode") == "workout" }
                        .map { "${it.s("trainingId")}/${it.s("workoutId")}" }.toMutableList()
                }
                today(me)
            }
            else -> throw Refusal(404, "Not found")
        }
    }

    // The onboarding chat: each state of seed.json's "onboarding" is a bot message; an answer fills the state's
    // field (then "next" follows) or, without a field, names the next state. Answers travel with a session key in
    // the message metadata; signing up or logging in adds authToken and userId there.
    private fun onboarding(body: JsonObject, me: User?): Any {
        val script = seed.o("onboarding")!!
        val meta = runCatching { JsonParser.parseString(body.s("metadata")).asJsonObject }.getOrNull() ?: JsonObject()
        val key = meta.s("session")?.takeIf { it in onboardings } ?: newId("s").also { onboardings[it] = meta.deepCopy() }
        val session = onboardings.getValue(key)
        me?.let { session.addProperty("name", it.name) }
        val out = mutableMapOf<String, Any?>("session" to key)
        fun reply(id: String, messages: List<String>? = null): Any {
            val state = script.o(id) ?: throw Refusal(400, "Unknown state $id")
            return mapOf("success" to true, "next_message" to mapOf("id" to id, "type" to state.s("type"), "answers" to state.get("answers"),
                "messages" to (messages ?: state.arr("messages")).map { fill(it, session) }, "metadata" to gson.toJson(out)))
        }
        val id = body.s("id").orEmpty()
        val answer = body.s("answer")?.trim()
        val state = script.o(id)
        if (answer == null || state == null) return reply(if (state != null) id else "state_start")
        val field = state.s("field") ?: return reply(answer)
        state.s("pattern")?.let { if (!Regex(it).matches(answer)) return reply(id, listOf(state.s("error")!!)) }
        // Google Fit's answer is {"weight":..,"height":..}, with null for what it could not read
        if (answer.startsWith("{")) JsonParser.parseString(answer).asJsonObject.entrySet().filter { !it.value.isJsonNull }.forEach { session.add(it.key, it.value) }
        session.addProperty(field, answer)
        var next = state.s("next")!!
        fun login(u: User) = out.putAll(mapOf("authToken" to u.token, "userId" to u.id, "email" to u.email, "plan" to true))
        when (state.s("action")) {
            "signup" -> if (users.any { it.email.equals(session.s("email"), true) }) next = "state_email_taken" else login(
                addUser(session.s("name").orEmpty(), session.s("email")!!, answer).apply {
                    mobile = session.s("mobile").orEmpty(); cpf = session.s("cpf").orEmpty(); birthdate = session.s("birthdate")
                    height = session.f("height").toInt(); weight = session.f("weight"); weightGoal = session.f("weightGoal")
                })
            "login" -> users.find { it.email.equals(session.s("email"), true) && it.password == answer }
                ?.also { session.addProperty("name", it.name); login(it) } ?: run { next = "state_login_failed" }
            "plan" -> if (session.i("days") == 0) next = "state_plan_not_found"
                else makePlan(me ?: throw Refusal(401, "Not logged in"), spread(session.i("days")), session.s("level")!!)
        }
        while (script.o(next)!!.let { it.has("field") && !it.has("action") && session.has(it.s("field")) }) next = script.o(next)!!.s("next")!!
        return reply(next)
    }

    // The coach chat: the same kind of script (seed.json's "chat"); every answer goes back as a state id.
    private fun coach(me: User, body: JsonObject?): Any {
        val script = seed.o("chat")!!
        fun reply(messages: List<Map<String, Any?>>, id: String) = base(me, "messages" to messages,
            "next_message" to mapOf("id" to id, "type" to script.o(id)!!.s("type"), "answers" to script.o(id)!!.get("answers")))
        if (body == null) return reply((me.chat + logs.filter { it.user == me }.map(::logMessage)).sortedBy { it["timestamp"] as Long }, "state_chat_home")
        val id = body.s("id").orEmpty()
        val answer = body.s("answer")
        val said = mutableListOf<Map<String, Any?>>()
        script.o(id)?.a("answers")?.find { it.s("id") == answer }?.let { said += message(me, it.s("label")!!, me.id) }
        val next = answer ?: id
        val vars = gson.toJsonTree(profile(me)).asJsonObject
        said += (script.o(next) ?: throw Refusal(404, "Unknown chat state")).arr("messages").map { message(me, fill(it, vars), "numee") }
        me.chat += said
        return reply(said, next)
    }

    private fun message(me: User, text: String, author: String) = mapOf("id" to newId("m"), "text" to text, "style" to "text",
        "author" to author, "authorImageUrl" to if (author == me.id) me.imageUrl else "", "authorName" to if (author == me.id) me.name else "Coach",
        "exerciseId" to "", "exercise" to "", "duration" to 0, "points" to 0, "uri" to "", "timestamp" to System.currentTimeMillis())

    private fun logMessage(l: Log) = mapOf("id" to l.id, "text" to "", "style" to "exercise", "author" to l.user.id,
        "authorImageUrl" to l.user.imageUrl, "authorName" to l.user.name, "exerciseId" to l.exerciseId, "exercise" to l.exercise,
        "duration" to l.minutes, "points" to l.points, "uri" to exercise(l.exerciseId)?.s("imageUrl").orEmpty(), "timestamp" to millis(l.at))

    private fun weekList(me: User): Any {
        val mine = logs.filter { it.user == me }
        val first = (mine.map { it.at } + me.createdAt).minOrNull()!!.toLocalDate().with(DayOfWeek.MONDAY)
        val count = ChronoUnit.WEEKS.between(first, LocalDate.now().with(DayOfWeek.MONDAY)).toInt() + 1
        return base(me, "weeks" to (0 until count).map { n ->
            val from = first.plusWeeks(n.toLong())
            val these = mine.filter { it.at.toLocalDate() in from..from.plusDays(6) }
            mapOf("id" to "week-$from", "title" to "Week ${n + 1}", "week" to n + 1, "imageUrl" to "", "points" to these.sumOf { it.points },
                "goal" to seed.o("plan")!!.i("weeklyGoal"), "unread" to 0, "messages" to these.map(::logMessage))
        }.reversed())
    }

    private fun log(me: User, body: JsonObject, file: ByteArray?): Any {
        val e = exercise(body.s("exerciseId").orEmpty()) ?: throw Refusal(404, "No such exercise")
        val minutes = body.i("duration").takeIf { it > 0 } ?: throw Refusal(400, "Duration must be positive")
        val log = Log(newId("log"), me, e.s("id")!!, e.s("name")!!, minutes, minutes * e.i("multiplier"), if (body.i("distance") > 0) "gps" else "app")
        logs += log
        if (body.b("publish")) posts += Post(newId("post"), me, "${log.exercise} · $minutes min", "log", file?.let { store("${log.id}.png", it) }, log.at)
        return base(me)
    }

    // ---- the training plan: slots of workouts per day, with the user's logs and sessions laid over them

    private fun weeks() = seed.o("plan")!!.i("weeks")

    /** n training days spread over a week: 3 gives Monday, Wednesday and Friday. */
    private fun spread(n: Int) = (0 until n.coerceIn(1, 7)).map { it * 7 / n.coerceIn(1, 7) }

    private fun makePlan(u: User, days: List<Int>, level: String, start: LocalDate = LocalDate.now()) {
        val pool = seed.o("plan")!!.o("workouts")!!.let { it.arr(level).ifEmpty { it.arr("beginner") } }
        var n = 0
        u.plan = Plan(newId("plan"), start.with(DayOfWeek.MONDAY), days, level,
            MutableList(weeks() * 7) { d -> if (d % 7 in days) mutableListOf(pool[n++ % pool.size]) else mutableListOf() })
    }

    private fun planWeek(me: User, weekId: String): Pair<Plan, Int> {
        val p = me.plan
        val n = Regex("(.+)-w(\\d+)").matchEntire(weekId)?.takeIf { it.groupValues[1] == p?.id }?.groupValues?.get(2)?.toInt()
        return if (p != null && n != null && n in 1..weeks()) p to n - 1 else throw Refusal(404, "No such week")
    }

    private fun today(me: User): Any {
        val p = me.plan ?: return base(me, "trainingPlan" to mapOf("planId" to "", "active" to false,
            "todayItems" to listOf(rest("none")), "planWeek" to mapOf("weekId" to "", "weekDays" to emptyList<Any>())))
        val d = ChronoUnit.DAYS.between(p.start, LocalDate.now()).toInt()
        val n = (d / 7).coerceIn(0, weeks() - 1)
        // a plan set to start on a later week is not active yet
        return base(me, "trainingPlan" to mapOf("planId" to p.id, "active" to (d >= 0),
            "text" to if (d < 0) "Starts on ${p.start.format(DAY)}" else "Week ${n + 1} of ${weeks()}",
            "todayItems" to if (d in 0 until weeks() * 7) day(me, p, d) else listOf(rest("${p.id}-out")), "planWeek" to week(me, p, n)))
    }

    private fun week(me: User, p: Plan, n: Int) = mapOf("weekId" to "${p.id}-w${n + 1}", "weekDays" to (0 until 7).map { i ->
        val date = p.start.plusDays(n * 7L + i)
        val items = day(me, p, n * 7 + i)
        mapOf("weekday" to date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US), "day" to date.dayOfMonth,
            "month" to date.month.getDisplayName(TextStyle.SHORT, Locale.US), "isToday" to (date == LocalDate.now()),
            "locked" to items.any { it["locked"] == true }, "weekItems" to items)
    })

    private fun day(me: User, p: Plan, d: Int): List<Map<String, Any?>> {
        val date = p.start.plusDays(d.toLong())
        val workouts = p.slots[d].mapIndexed { i, ref ->
            val t = training(ref.substringBefore("/"))
            val w = workout(t, workoutOf(t, ref.substringAfter("/")))
            val seconds = w.i("duration")
            val done = sessions.lastOrNull { it.user == me && "${it.trainingId}/${it.workoutId}" == ref && it.kind != "start" && it.at.toLocalDate() == date }
            mapOf("mode" to "workout", "category" to t.s("name"), "name" to w.s("title"), "imageUrl" to w.s("thumbnail"),
                "points" to seconds / 60 * w.i("multiplier"), "duration" to seconds, "trainingId" to t.s("id"), "workoutId" to w.s("id"),
                "status" to (done?.kind?.replace("complete", "completed") ?: "failed".takeIf { date < LocalDate.now() && date >= p.madeOn }),
                "exerciseCount" to w.a("items").count { it.s("mode") == "exercise" }, "itemId" to "${p.id}-$d-$i",
                "sellGroup" to t.s("sellGroup"), "locked" to w.b("locked"))
        }
        val logged = logs.filter { it.user == me && it.at.toLocalDate() == date }.map {
            mapOf("mode" to "log", "category" to "Logged", "name" to it.exercise, "imageUrl" to exercise(it.exerciseId)?.s("imageUrl").orEmpty(),
                "points" to it.points, "duration" to it.minutes * 60, "status" to "completed", "itemId" to it.id, "locked" to false, "userExerciseId" to it.id)
        }
        return (workouts + logged).ifEmpty { listOf(rest("${p.id}-$d")) }
    }

    private fun rest(itemId: String) = mapOf("mode" to "rest", "category" to "Rest", "name" to "Rest day", "imageUrl" to "", "itemId" to itemId, "locked" to false)

    // ---- trainings, workouts and the library, from the seed data

    private fun exercise(id: String) = seed.a("exercises").find { it.s("id") == id }

    private fun training(id: String) = seed.a("trainings").find { it.s("id") == id } ?: throw Refusal(404, "No such training")

    private fun workoutOf(t: JsonObject, id: String) = t.a("workouts").find { it.s("id") == id } ?: throw Refusal(404, "No such workout")

    private fun item(e: JsonObject?, seconds: Int) = mapOf("description" to (e?.s("name") ?: "Rest"), "thumbnail" to e?.s("imageUrl").orEmpty(),
        "duration" to seconds, "countPoints" to (e != null), "type" to "video", "mode" to if (e != null) "exercise" else "rest",
        "url" to e?.s("video").orEmpty(), "checksum" to md5(e?.s("video")))

    /** The workout as the app reads it: its item references in seed.json become full items with their media. */
    private fun workout(t: JsonObject, w: JsonObject): JsonObject = w.deepCopy().apply {
        val streamed = (w.s("type") ?: t.s("type"))!!.startsWith("streaming")
        val items = w.a("items").map { item(it.s("exercise")?.let(::exercise), (it.get("duration") ?: it.get("rest")).asInt) }
            .map { if (streamed) it + ("url" to "$url/stream/${it["duration"]}.m3u8") + ("checksum" to null) + ("type" to "streaming_training") else it }
        add("items", gson.toJsonTree(items))
        addProperty("trainingId", t.s("id"))
        addProperty("trainingImage", t.s("imageUrl"))
        addProperty("position", t.a("workouts").indexOfFirst { it.s("id") == w.s("id") } + 1)
        if (!has("type")) addProperty("type", t.s("type"))
        if (!has("duration")) addProperty("duration", items.sumOf { it["duration"] as Int })
    }

    /** A workout of [minutes] made of 45-second exercises with the [tags] given (any when none), 15 seconds of rest between. */
    private fun generated(trainingId: String, minutes: Int, tags: List<String>): Map<String, Any?> {
        val all = seed.a("exercises")
        val pool = all.filter { e -> tags.isEmpty() || e.arr("tags").any { it in tags } }.ifEmpty { all }.shuffled()
        val items = (0 until (minutes.coerceAtLeast(1) * 60 + 59) / 60).flatMap { listOf(item(pool[it % pool.size], 45), item(null, 15)) }.dropLast(1)
        return mapOf("id" to newId("random"), "trainingId" to trainingId, "exerciseId" to pool[0].s("id"), "position" to 1, "locked" to false,
            "play_music" to true, "multiplier" to pool[0].i("multiplier"), "type" to "random_training", "thumbnail" to pool[0].s("imageUrl"),
            "trainingImage" to pool[0].s("imageUrl"), "duration" to items.sumOf { it["duration"] as Int }, "title" to "$minutes minute workout",
            "items" to items, "calm" to false)
    }

    private fun trainingView(me: User, t: JsonObject): Map<String, Any?> {
        val workouts = t.a("workouts").map { w0 ->
            val w = workout(t, w0)
            mapOf("id" to w.s("id"), "position" to w.i("position"), "duration" to w.i("duration"), "thumbnail" to w.s("thumbnail"),
                "exercises" to "${w.a("items").count { it.s("mode") == "exercise" }.takeIf { it > 0 } ?: w.a("segments").size} exercises",
                "completed" to sessions.any { it.user == me && it.trainingId == t.s("id") && it.workoutId == w.s("id") && it.kind == "complete" },
                "locked" to w.b("locked"), "type" to w.s("type"), "title" to w.s("title"))
        }
        val done = workouts.count { it["completed"] == true }
        return mapOf("id" to t.s("id"), "key" to t.s("key"), "name" to t.s("name"), "text" to t.s("text"), "imageUrl" to t.s("imageUrl"),
            "type" to t.s("type"), "details" to t.s("details"), "sellGroup" to t.s("sellGroup"), "workoutsCount" to workouts.size,
            "nextWorkout" to workouts.indexOfFirst { it["completed"] != true }.coerceAtLeast(0),
            "progress" to done * 100 / workouts.size.coerceAtLeast(1), "workouts" to workouts)
    }

    private fun libraryItem(me: User, id: String): Any {
        seed.a("extras").find { it.s("id") == id }?.let {
            return it.deepCopy().apply { if (!has("exerciseId")) addProperty("exerciseId", ""); addProperty("locked", false); addProperty("showLock", false) }
        }
        val t = training(id)
        val v = trainingView(me, t)
        return v - "workouts" + mapOf("exerciseId" to "", "locked" to t.b("locked"), "showLock" to t.b("locked"), "tags" to t.get("tags"),
            "duration" to (v["workouts"] as List<*>).sumOf { (it as Map<*, *>)["duration"] as Int } / if (t.s("type") == "audio_training_gps") 60000 else 60)
    }

    // ---- the profile and the social parts

    private fun base(me: User, vararg more: Pair<String, Any?>) = mapOf("success" to true, "popups" to emptyList<Any>(), "profile" to profile(me)) + more

    private fun profile(u: User): Map<String, Any?> {
        val cfg = seed.o("plan")!!
        val goal = cfg.i("weeklyGoal")
        val perLevel = cfg.i("levelXp")
        val mine = logs.filter { it.user == u }
        val today = LocalDate.now()
        val points = mine.filter { !it.at.toLocalDate().isBefore(today.with(DayOfWeek.MONDAY)) }.sumOf { it.points }
        val xp = mine.sumOf { it.points }
        val level = xp / perLevel + 1
        val ranks = cfg.arr("ranks")
        val logDays = mine.map { it.at.toLocalDate() }.toSet()
        val day = u.plan?.let { ChronoUnit.DAYS.between(it.start, today).toInt() + 1 } ?: 0
        val h = u.height / 100f
        fun round(x: Float) = Math.round(x * 10) / 10f
        val age = listOf("d/M/yyyy", "yyyy-MM-dd").firstNotNullOfOrNull { runCatching { LocalDate.parse(u.birthdate, DateTimeFormatter.ofPattern(it)) }.getOrNull() }
        return mapOf("id" to u.id, "imageUrl" to u.imageUrl, "name" to u.name, "userName" to u.email.substringBefore("@"), "email" to u.email,
            "level" to level, "xp" to xp, "nextLevelXp" to level * perLevel, "nextLevelProgress" to (xp % perLevel) / perLevel.toFloat(),
            "rank" to ranks[level.coerceAtMost(ranks.size) - 1], "streak" to generateSequence(today) { it.minusDays(1) }.takeWhile { it in logDays }.count(),
            "subscriber" to false, "inapp" to false, "freeTrialDaysRemaining" to 0, "supported" to false, "supporter" to false,
            "weight" to u.weight, "height" to u.height, "weightGoal" to u.weightGoal, "imc" to if (h > 0) round(u.weight / (h * h)) else 0f,
            "idealWeightMin" to round(18.5f * h * h), "idealWeightMax" to round(24.9f * h * h), "age" to (age?.let { Period.between(it, today).years } ?: 0),
            "week" to if (u.plan != null) ((day - 1).coerceAtLeast(0) / 7 + 1).coerceAtMost(weeks()) else 1,
            "points" to points, "goal" to goal, "remainingPoints" to (goal - points).coerceAtLeast(0),
            "currentDay" to day, "duration" to if (u.plan != null) weeks() * 7 else 0, "hasTrainingPlan" to (u.plan != null), "plan" to true,
            "gender" to u.gender, "birthdate" to u.birthdate, "createdAt" to u.createdAt.format(SQL), "firstLogin" to millis(u.createdAt),
            "pendingTos" to u.pendingTos, "instagram" to u.instagram,
            "completedCount" to sessions.count { it.user == u && it.kind == "complete" }, "quitCount" to sessions.count { it.user == u && it.kind == "quit" })
    }

    private fun profileReply(viewer: User, target: User) = mapOf("success" to true, "profile" to profile(viewer), "profileForId" to profile(target),
        "badges" to badges(target), "posts" to posts.filter { it.user == target }.sortedByDescending { it.at }.map { feed(it, viewer) })

    /** The seed's badges this user has earned: each asks for a number of logs or of posts. */
    private fun badges(u: User) = seed.a("badges").mapNotNull { b ->
        val times = mapOf("logs" to logs.filter { it.user == u }.map { it.at }, "posts" to posts.filter { it.user == u }.map { it.at })
        val kind = times.keys.first { b.has(it) }
        val at = times.getValue(kind).sorted().getOrNull(b.i(kind) - 1) ?: return@mapNotNull null
        mapOf("id" to b.s("id"), "title" to b.s("title"), "text" to b.s("text"), "key" to b.s("key"), "seen" to true, "shareable" to true,
            "cancelable" to true, "imageUrl" to b.s("imageUrl"), "achievedAt" to at.format(DAY))
    }

    private fun post(id: String) = posts.find { it.id == id } ?: throw Refusal(404, "No such post")

    private fun feed(p: Post, viewer: User) = mapOf("id" to p.id, "userId" to p.user.id, "userName" to p.user.name, "userImage" to p.user.imageUrl,
        "timestamp" to p.at.format(SHOWN), "likesCount" to "${p.likes.size}", "commentsCount" to "${p.comments.size}", "text" to p.text,
        "liked" to p.likes.any { it.first == viewer }, "contentType" to p.contentType, "image" to p.image, "owner" to (p.user == viewer))

    private fun comment(p: Post, c: Comment, viewer: User) = mapOf("id" to c.id, "userId" to c.user.id, "userName" to c.user.name,
        "userImage" to c.user.imageUrl, "timestamp" to c.at.format(SHOWN), "text" to c.text, "canDelete" to (c.user == viewer || p.user == viewer))

    private fun comments(p: Post, viewer: User) = mapOf("success" to true, "post" to feed(p, viewer), "comments" to p.comments.map { comment(p, it, viewer) })

    private fun chat(id: Long) = chats.find { it.id == id } ?: throw Refusal(404, "No such chat")

    /** A streamed item as HLS: a playlist of one segment, [seconds] of silence. */
    private fun stream(seconds: Int, part: String): MockResponse {
        if (part == "m3u8") return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody("#EXTM3U\n" +
            "#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:$seconds.0,\n$seconds.aac\n#EXT-X-ENDLIST\n")
        return MockResponse().setHeader("Content-Type", "audio/aac").setBody(Buffer().write(silence(seconds)))
    }

    /** [seconds] of silent mono AAC in ADTS frames of 1024 samples at 44.1 kHz: the media clips and the streamed segments. */
    private fun silence(seconds: Int): ByteArray {
        val silence = listOf(0x01, 0x40, 0x20, 0x07)
        val length = 7 + silence.size
        val frame = (listOf(0xFF, 0xF1, 0x50, 0x40 or (length shr 11), (length shr 3) and 0xFF, ((length and 7) shl 5) or 0x1F, 0xFC) + silence)
            .map { it.toByte() }
        return List((seconds * 44100 + 1023) / 1024) { frame }.flatten().toByteArray()
    }

    // ---- helpers

    private fun newId(prefix: String) = "$prefix${++seq}"

    private fun store(name: String, bytes: ByteArray): String {
        media[name] = bytes
        return "$url/media/$name"
    }

    private fun md5(url: String?) = media[url?.substringAfterLast("/media/")]?.let { b ->
        MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
    }

    /** Every "checksum" in the seed becomes the MD5 of the bytes served at its "url", as DownloadItems checks. */
    private fun fillChecksums(e: JsonElement) {
        if (e is JsonArray) e.forEach(::fillChecksums)
        if (e is JsonObject) {
            if (e.has("checksum")) e.addProperty("checksum", md5(e.s("url")))
            e.entrySet().forEach { fillChecksums(it.value) }
        }
    }

    private fun fill(text: String, vars: JsonObject) = Regex("%(\\w+)%").replace(text) { vars.s(it.groupValues[1]).orEmpty() }

    private fun multipart(contentType: String, bytes: ByteArray): Pair<JsonObject, ByteArray?> {
        val fields = JsonObject()
        var file: ByteArray? = null
        String(bytes, Charsets.ISO_8859_1).split("--" + contentType.substringAfter("boundary=").trim('"')).forEach { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val content = part.substringAfter("\r\n\r\n", "").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            if ("filename=" in head) file = content else fields.addProperty(name, String(content))
        }
        return fields to file
    }

    private fun json(code: Int, body: Any?) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    companion object {
        private val SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        private val DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        private val SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): Backend = MockWebServer().run {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            start(InetAddress.getByName("127.0.0.1"), port)
            Backend(this)
        }

        private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
}

private fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.f(k: String): Float = s(k)?.replace(',', '.')?.toFloatOrNull() ?: 0f
private fun JsonObject.i(k: String): Int = f(k).toInt()
private fun JsonObject.b(k: String): Boolean = s(k) == "true"
private fun JsonObject.o(k: String): JsonObject? = get(k) as? JsonObject
private fun JsonObject.a(k: String): List<JsonObject> = (get(k) as? JsonArray)?.map { it.asJsonObject }.orEmpty()
private fun JsonObject.arr(k: String): List<String> = (get(k) as? JsonArray)?.map { it.asString }.orEmpty()
