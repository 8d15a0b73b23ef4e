// Stand-in for the app's REST backend: the in-memory state it keeps (users, logs, posts, plans, sessions, chats).
package backend

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

class User(val id: String, var name: String, var email: String, var password: String) {
    val token: String = UUID.randomUUID().toString()
    var imageUrl = ""
    var instagram: String? = null
    var gender: String? = null
    var birthdate: String? = null
    var height = 0
    var weight = 0f
    var weightGoal = 0f
    var mobile = ""
    var cpf = ""
    var pendingTos = false
    var corporate: String? = null
    var steps = 0
    var plan: Plan? = null
    val createdAt: LocalDateTime = LocalDateTime.now()
    val settings = mutableMapOf<String, String>()
    val chat = mutableListOf<Map<String, Any?>>()
}

class Log(val id: String, val user: User, val exerciseId: String, val exercise: String, val minutes: Int, val points: Int,
          val source: String, val at: LocalDateTime = LocalDateTime.now())

class Post(val id: String, val user: User, val text: String, val contentType: String, val image: String?, val at: LocalDateTime) {
    val likes = mutableListOf<Pair<User, LocalDateTime>>()
    val comments = mutableListOf<Comment>()
}

class Comment(val id: String, val user: User, val text: String, val at: LocalDateTime = LocalDateTime.now())

class Session(val user: User, val trainingId: String, val workoutId: String, val kind: String, val at: LocalDateTime, val duration: Int)

/** slots[d] holds the "trainingId/workoutId" of each workout on day d, counted from the Monday [start]. */
class Plan(val id: String, val start: LocalDate, val days: List<Int>, val level: String, val slots: MutableList<MutableList<String>>) {
    val madeOn: LocalDate = LocalDate.now()
}

/** The chat service's own records; Gson writes them as the app's ChatUserEntity, ChatMessageEntity and ChatEntity. */
class ChatUser(val id: Long, val name: String?, val avatarUrl: String?, val externalId: String?, val language: String?, val appId: String?)

class ChatMessage(val id: Long, val chatId: Long, val content: String, val sender: ChatUser, val date: String, val viewed: Boolean = false)

class Chat(val id: Long, val externalId: String?, val appId: String?, val language: String?, val users: List<Long>, val date: String) {
    val messages = mutableListOf<ChatMessage>()
}

/** One call the server received, for tests to check. */
data class Received(val method: String, val path: String, val body: String, val authorization: String?)

/** Ends a call with an HTTP error and {"success":false,"message":...}. */
class Refusal(val code: Int, message: String) : Exception(message)
