/*
 * Keeps one Socket.IO connection per instance. Construction builds and connects the socket, and
 * every connect event announces the current user with a join event. sendMessageTo wraps the text
 * in a user payload before emitting it. User data comes from the login id stored by the parent
 * Session.
 */
package com.app.light.chat.models

import android.content.Context
import android.util.Log
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import org.json.JSONObject

class MySocket(context: Context) : Session(context) {
    lateinit var socket: Socket
    private var opts: IO.Options? = null

    init {
        startSocket()
    }

    fun startSocket() {
        opts = IO.Options()
        opts!!.forceNew = true
        // forceNew gives this socket its own manager. The server address comes from a system
        // property and falls back to a default.
        socket = IO.socket(System.getProperty("light.chat.socket_url", "https://chat-socket.example"), opts)
        socket.on(Socket.EVENT_CONNECT) { _ ->
            Log.d("EVENT_CONNECT", "EVENT_CONNECT")
            // Runs on each connect, including reconnects, so the server learns the user again.
            join()
        }.on("event") { _ ->
            // nothing to do
        }.on(Socket.EVENT_DISCONNECT) { _ ->
            Log.d("EVENT_DISCONNECT", "EVENT_DISCONNECT")
        }.on(Socket.EVENT_CONNECT_ERROR) { _ ->
            Log.d("EVENT_CONNECT_ERROR", "EVENT_CONNECT_ERROR")
        }
        socket.connect()
    }

    private fun join() {
        val joinData = JSONObject()
        val user_join = User().getUserById(currentUserID)
        // If the user lookup is null, id becomes the text "null" and putOpt leaves out the
        // username key.
        joinData.putOpt("id", user_join?.id.toString())
        joinData.putOpt("username", user_join?.userName)
        socket.emit("join", joinData)
    }

    private fun getUserData(_message: String, _send_to: Int): JSONObject {
        val message = JSONObject()
        val currentUser = User().getUserById(currentUserID)
        message.putOpt("user_id", currentUser?.id.toString())
        message.putOpt("send_to", _send_to.toString())
        message.putOpt("username", currentUser?.userName)
        message.putOpt("date", Session(context).getCurrentTime())
        message.putOpt("message", _message)
        message.putOpt("ImageName",currentUser?.imageName)
        message.putOpt("ThumbName", currentUser?.thumbName)
        message.putOpt("code", 0)
        message.putOpt("state", 1)
        message.putOpt("status", 0)
        message.putOpt("versionCode", 6)
        return message
    }

    fun sendMessageTo(_message: String, _send_to: Int) {
        socket.emit("send_message", getUserData(_message, _send_to))
    }
}
