package com.app.light.chat

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.facebook.internal.FacebookInitProvider
import com.github.nkzawa.socketio.client.IO
import org.junit.Before
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

/**
 * Starts the backend stand-in (stubs/server) once for the test JVM, with its data in a new folder,
 * and points the app at it.
 */
object Backend {
    val dataDir: File

    init {
        if (System.getProperty("light.chat.data_dir") == null) {
            val port = ServerSocket(0).use { it.localPort }
            val dir = Files.createTempDirectory("light-chat").toFile()
            val server = ProcessBuilder("node", "stubs/server/server.js", "$port").inheritIO()
                .apply { environment()["DATA_DIR"] = dir.path }.start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            val deadline = System.currentTimeMillis() + 20000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline && server.isAlive) { "backend stand-in did not start" }
                Thread.sleep(100)
            }
            System.setProperty("light.chat.root_url", "http://127.0.0.1:$port/app/")
            System.setProperty("light.chat.socket_url", "http://127.0.0.1:$port")
            System.setProperty("light.chat.data_dir", dir.path)
        }
        dataDir = File(System.getProperty("light.chat.data_dir"))
    }

    fun data() = JSONObject(File(dataDir, "db.json").readText())

    private var count = 0

    /** A new account made through the app's own User, with a name no other test uses. */
    fun newUser(gender: String = "Man", age: Int = 25, prefix: String = "user"): User {
        val user = User()
        user.userName = "$prefix${System.nanoTime() % 1000000}${count++}"
        user.password = "secret"
        user.registration_type = 1
        user.age = age
        user.gender = gender
        return user.signTo()[0].also { it.password = user.password }
    }

    /** The objects of one of the stand-in's tables: users, messages or reports. */
    fun rows(table: String) = data().getJSONArray(table).let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    fun messages() = rows("messages")

    /** Sends a chat message over the chat server, as the app's socket does, and waits until the server holds it. */
    fun send(from: User, to: User, text: String) {
        val socket = IO.socket(System.getProperty("light.chat.socket_url"), IO.Options().apply { forceNew = true }).connect()
        socket.emit("send_message", JSONObject(mapOf("user_id" to "${from.id}", "send_to" to "${to.id}",
            "username" to from.userName, "date" to "today", "message" to text)))
        waitFor { messages().any { it.getString("message") == text } }
        socket.close()
    }

    fun signIn(user: User) = Session(RuntimeEnvironment.getApplication()).setCurrentUser(user)
}

/**
 * Base of the app's tests: each starts as Android starts the app, with the manifest's content
 * provider (Facebook's SDK set-up), which Robolectric leaves to the test.
 */
abstract class AppTest {
    @Before
    fun startApp() {
        Backend.dataDir
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.app.light.chat.FacebookInitProvider")
    }
}

/** Runs the main looper, giving background tasks time, until done() holds. */
fun waitFor(seconds: Int = 15, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Runs block while the app's background tasks, which run one after another, are held back, then
 * waits until they have ended; their results wait for the main looper.
 */
fun <T> whileTasksWait(block: () -> T): T {
    val held = CountDownLatch(1)
    AsyncTask.SERIAL_EXECUTOR.execute { held.await() }
    try {
        return block()
    } finally {
        held.countDown()
        val ended = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { ended.countDown() }
        ended.await()
    }
}

/** Waits until an activity of type is started, passing over other intents, and returns its intent. */
fun started(type: Class<out Activity>): Intent {
    var intent: Intent? = null
    waitFor { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent?.component?.className == type.name }
    return intent!!
}

/** Waits until an activity of type is started, and builds and shows it. */
fun <T : Activity> next(type: Class<T>): T = Robolectric.buildActivity(type, started(type)).setup().get()
