package com.app.light.chat.models

import android.app.Activity
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Posts params to a backend service and returns its answer. Params go form-encoded in the body,
 * or, when a file is sent, in the query string with the file's bytes as the body. The request
 * runs on a worker thread, as Android allows no network on the main one, and the calling thread
 * waits for its answer or its error.
 */
internal fun postTo(url: String, params: Map<String, Any?>, file: File? = null): String {
    val form = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
    val connection = URL(if (file == null) url else "$url?$form").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    var answer: Result<String>? = null
    thread {
        answer = runCatching {
            connection.outputStream.use { it.write(file?.readBytes() ?: form.toByteArray()) }
            connection.inputStream.bufferedReader().use { it.readText() }
        }
    }.join()
    return answer!!.getOrThrow()
}

/** The objects of a JSON array answer, each read by read. */
internal fun <T> readList(answer: String, read: (JSONObject) -> T): ArrayList<T> {
    val array = JSONArray(answer)
    return (0 until array.length()).mapTo(ArrayList()) { read(array.getJSONObject(it)) }
}

/**
 * A user of the backend's services/user.php. Every call waits for the backend's answer, so the
 * calling thread, the main one included, blocks until it comes.
 */
class User {
    var id = 0
    var userName = ""
    var email = ""
    var password = ""
    var faceUserName = ""
    /** 1 = signed up with the form, 3 = with Facebook. */
    var registration_type = 1
    var age = 0
    var gender = ""
    var descr = ""
    var imageName = ""
    var thumbName = ""
    /** Above 0 when the user has uploaded a photo. */
    var imgId = 0
    /** How many other users there are, the count the Active tab shows. */
    var usersLength = 0

    /** The device's push token; reading it asks Firebase Cloud Messaging for the current one. */
    var token = ""
        get() {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { if (it.isSuccessful) token = it.result }
            return field
        }

    private fun call(action: String, vararg params: Pair<String, Any?>) =
        postTo(base_user_url, mapOf("action" to action, *params))

    private fun users(answer: String) = readList(answer, ::fromJson)

    /** The signed-in user in a list, or an empty list for a wrong name or password. */
    fun signIn() = users(call("signIn", "userName" to userName, "password" to password))

    /** Creates the account: the new user, or one with id 0 when the name is taken. */
    fun signTo() = users(call("signTo", "userName" to userName, "password" to password, "email" to email,
        "faceUserName" to faceUserName, "registration_type" to registration_type, "age" to age,
        "gender" to gender, "descr" to descr))

    fun upDate() = users(call("upDate", "id" to id, "age" to age, "gender" to gender, "descr" to descr, "token" to token))

    fun getUserById(id: Int): User? = users(call("getUserById", "id" to id)).firstOrNull()

    /** The id of the account linked to faceUserName, 0 when there is none. */
    fun getUserByFB(): Int = JSONObject(call("getUserByFB", "faceUserName" to faceUserName)).getInt("id")

    /** This user first, then the others, less those blocked in the activity's session. */
    fun getUsers(activity: Activity): ArrayList<User> {
        val session = Session(activity)
        return users(call("getUsers", "id" to id)).filterTo(ArrayList()) { session.getCurrentBlockUser(it.id).isNullOrEmpty() }
    }

    fun uploadfile(file: File, mime: String): Boolean {
        val answer = JSONObject(postTo(photo_url, mapOf("id" to id, "mime" to mime), file))
        if (!answer.getBoolean("success")) return false
        val user = fromJson(answer.getJSONObject("user"))
        imageName = user.imageName
        thumbName = user.thumbName
        imgId = user.imgId
        return true
    }

    fun removePhoto(): Boolean = JSONObject(call("removePhoto", "id" to id)).getBoolean("success")

    fun reportUser(id: Int) {
        call("reportUser", "id" to this.id, "report_id" to id)
    }

    fun subscribeToTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic(light_chat_subscribe)
    }

    private fun fromJson(json: JSONObject) = User().also {
        it.id = json.getInt("id")
        it.userName = json.optString("userName")
        it.email = json.optString("email")
        it.faceUserName = json.optString("faceUserName")
        it.registration_type = json.optInt("registration_type", 1)
        it.age = json.optInt("age")
        it.gender = json.optString("gender")
        it.descr = json.optString("descr")
        it.imageName = json.optString("imageName")
        it.thumbName = json.optString("thumbName")
        it.imgId = json.optInt("imgId")
        it.usersLength = json.optInt("usersLength")
    }
}
