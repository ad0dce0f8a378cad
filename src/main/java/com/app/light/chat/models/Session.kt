/*
 * Wraps a Context with app-wide helpers backed by two private SharedPreferences files, one for the
 * logged-in user id and one for blocked user ids. Other helpers fetch tab counts in the
 * background, pick a profile image source, format the time, request storage read permission and
 * restart the main activity. MySocket extends this class to reach currentUserID. The companion
 * holds one shared socket reference.
 */
package com.app.light.chat.models

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.app.light.chat.MainActivity
import com.app.light.chat.adapter.Pager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

open class Session(protected val context: Context) {
    private val PREFS_NAME = "light_chat"
    val sharedLogin = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val block_user_name = "block_user_name"
    val block_users = context.getSharedPreferences(block_user_name, Context.MODE_PRIVATE)
    var IsLoginKeyName = "IsLogin"


    /**
     * Starts two background tasks at once. Each stores its count in a shared variable and then
     * refreshes the pager on the main thread, in whichever order they finish.
     */
    fun setPagerTitle(fragmentAdepter: Pager, id: Int) {
        @SuppressLint("StaticFieldLeak")
        class getChatsLen : AsyncTask<Void, Void, Int>() {
            init {
                execute()
            }

            override fun doInBackground(vararg params: Void?): Int {
                return ChatMessage().getChatsLen(id)
            }

            override fun onPostExecute(result: Int) {
                super.onPostExecute(result)
                currentChats = result
                fragmentAdepter.notifyDataSetChanged()
            }
        }

        @SuppressLint("StaticFieldLeak")
        class getUserLen : AsyncTask<Void, Void, Int>() {
            init {
                execute()
            }

            /**
             * A missing user counts as 0 online users.
             */
            override fun doInBackground(vararg params: Void?): Int =
                User().getUserById(id)?.usersLength ?: 0

            override fun onPostExecute(result: Int) {
                super.onPostExecute(result)
                currentOnlineUsers = result
                fragmentAdepter.notifyDataSetChanged()
            }
        }

        getChatsLen()
        getUserLen()
    }

    /**
     * Returns imageUrl only when thumbName contains "thumbs" in any case and imageUrl is
     * non-empty. Otherwise a registration type of 3 gives a Graph picture URL string, and any
     * other type gives an Int drawable id: "male" for exactly "Man" and "female" for anything
     * else. Example: thumbName "" with type 1 and gender "man" yields the female drawable.
     */
    fun getUserImage(imageUrl: String, thumbName: String, gender: String, registrationType: Int, faceid: String): Any {
        var userImageSource: Any = imageUrl
        if (
            (thumbName.contains("thumbs", true)
            and imageUrl.isNotEmpty()).not()
        ) {
            if (registrationType == deff_reg_type_fb) {
                userImageSource = "https://graph.facebook.com/${faceid}/picture?type=large"
            } else {
                val userImage = if (gender == "Man") "male" else "female"
                userImageSource = context.resources.getIdentifier(
                    userImage,
                    "drawable", context.packageName
                )
            }
        }
        return userImageSource
    }

    fun getCurrentTime(): String {
        val calendar: Calendar = Calendar.getInstance()
        val time: Date = calendar.time
        return SimpleDateFormat.getDateTimeInstance().format(time)
    }

    /* check storage permimssions */
    fun setupPermissions() {
        /*** check read permissions */
        val permission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Asks only when the permission is not granted and no rationale should be shown, using
        // request code 1; context must be an Activity here.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    context as Activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    1
                )
            }
        }
    }

    fun restartApp() {
        val i = Intent(context, MainActivity::class.java)
        // Both flags together start MainActivity as the root of a fresh task.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        ContextCompat.startActivity(context, i, null)
    }

    fun getCurrentBlockUser(send_to: Int): String? {
        // Key and value are both the user id, so a blocked user returns its id and any other user
        // returns an empty string.
        return block_users.getString(send_to.toString(), "")
    }

    fun setCurrentBlockUser(send_to: Int) {
        block_users.edit()
            ?.putString(send_to.toString(), send_to.toString())?.apply()
    }

    val currentUserID: Int get() = sharedLogin.getInt(IsLoginKeyName, 0)

    fun setCurrentUser(user: User) {
        sharedLogin.edit()?.putInt(IsLoginKeyName, user.id)?.apply()
    }

    fun logOf() {
        val editor = sharedLogin.edit()
        editor.clear()
        editor.commit()
    }

    companion object {
        var currentSocket: MySocket? = null
    }
}
