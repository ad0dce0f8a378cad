package com.app.light.chat.models

import org.json.JSONObject

/**
 * A message of the backend's chat/chat.php. In the list of conversations user_id and the picture
 * fields name the other user, message and date the last message.
 */
class ChatMessage {
    var message = ""
    var userName = ""
    var date = ""
    var user_id = 0
    var send_to = 0
    var imageName = ""
    var thumbName = ""
    var gender = ""
    var registration_type = 1
    var faceUserName = ""

    private fun call(action: String, vararg params: Pair<String, Any?>) =
        postTo(base_chat_url, mapOf("action" to action, *params))

    private fun messages(answer: String) = readList(answer) { json ->
        ChatMessage().also {
            it.message = json.optString("message")
            it.userName = json.optString("userName")
            it.date = json.optString("date")
            it.user_id = json.getInt("user_id")
            it.send_to = json.getInt("send_to")
            it.imageName = json.optString("imageName")
            it.thumbName = json.optString("thumbName")
            it.gender = json.optString("gender")
            it.registration_type = json.optInt("registration_type", 1)
            it.faceUserName = json.optString("faceUserName")
        }
    }

    /** The number of conversations of user id. */
    fun getChatsLen(id: Int): Int = JSONObject(call("getChatsLen", "id" to id)).getInt("count")

    /** One entry per conversation of userId, newest first. */
    fun getMessages(userId: Int) = messages(call("getMessages", "id" to userId))

    /** The messages between the two users, oldest first; the other user's ones get their gender. */
    fun getChatMessages(userId: Int, sendTo: Int, gender: String) =
        messages(call("getChatMessages", "user_id" to userId, "send_to" to sendTo)).onEach { if (it.user_id == sendTo) it.gender = gender }

    /** Removes this conversation on the server; position is its row in the list. */
    fun delete(position: Int) {
        call("delete", "user_id" to user_id, "send_to" to send_to)
    }
}
