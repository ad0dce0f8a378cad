/*
 * A one-to-one chat screen between the signed-in user and the partner whose ID arrives in the
 * "send_to" intent extra. onCreate opens a fresh socket connection, wires the send button and
 * registers a "send_message" listener, then calls checkForAds. checkForAds either runs initChat at
 * once or, on every adsMaxChatCount-th opening, loads an interstitial first and runs initChat from
 * the ad callback. initChat fills in both users and the toolbar, then a background task fetches
 * the history and prepends it to the shared messages list. Every change to that list is followed
 * by initChatView, which rebuilds the adapter on the main thread. Until initChat has run,
 * currentUser and sendUser are blank User() objects.
 */
package com.app.light.chat.Activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.light.chat.Extensions.showToast
import com.app.light.chat.MainActivity
import com.app.light.chat.R
import com.app.light.chat.adapter.ChatRecyclerViewAdapter
import com.app.light.chat.models.ChatMessage
import com.app.light.chat.models.MySocket
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.app.light.chat.models.adsChatCounter
import com.app.light.chat.models.adsMaxChatCount
import com.app.light.chat.models.deff_reg_type_fb
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import github.ankushsachdeva.emojicon.EmojiconGridView
import github.ankushsachdeva.emojicon.EmojiconsPopup
import github.ankushsachdeva.emojicon.emoji.Emojicon
import io.github.rockerhieu.emojicon.EmojiconGridFragment
import kotlinx.android.synthetic.main.activity_chat.*
import org.json.JSONObject

@Suppress("DEPRECATION", "INTEGER_OVERFLOW")
class Chat : AppCompatActivity() {
    /**
     * Partner ID, set from the "send_to" extra in initChat (0 when the extra is absent); it is
     * stamped on every outgoing message and passed to the history request.
     */
    private var send_to: Int = 0
    private lateinit var chatRecyclerViewAdapter: ChatRecyclerViewAdapter
    private lateinit var popup: EmojiconsPopup
    /**
     * Backing list for the adapter: history is inserted at the front, while sent and received
     * messages are appended at the end.
     */
    var messages: ArrayList<ChatMessage> = ArrayList()
    /**
     * Both users start as blank placeholders and are replaced by lookups in initChat.
     */
    private var currentUser: User = User()
    private var sendUser: User = User()
    private lateinit var actionBar: ActionBar
    /**
     * Passed to the history request; a missing extra gives null, and toString turns that into the
     * text "null".
     */
    var gender: String = ""
    private var mInterstitialAd: InterstitialAd? = null
    private val TAG = "MainActivity"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // Focuses the input so typed text and the soft keyboard target it from the start.
        inputMessage.setFocusableInTouchMode(true)
        inputMessage.requestFocus()

        // This screen's own connection, made before the listener below is put on it.
        Session.currentSocket = MySocket(this)
        // From here on, whether initChat runs now or only after an ad callback depends on the
        // shared counter.
        checkForAds()

        btnEmoji.setOnClickListener { initEmoji() }


        sendButton.setOnClickListener {

            if (inputMessage.text!!.isEmpty()) {
                return@setOnClickListener
            }
            // Disabled while the message is built and handed to the socket, then enabled again at
            // the end of this handler.
            sendButton.isEnabled = false

            val message = ChatMessage()
            message.message = inputMessage.text.toString()
            message.userName = currentUser.userName
            message.date = Session(this).getCurrentTime()
            message.user_id = currentUser.id
            message.send_to = send_to

            // For accounts of type deff_reg_type_fb, the avatar URL is built from faceUserName and
            // used as both thumbnail and full image; other accounts copy their stored names.
            if (currentUser.registration_type == deff_reg_type_fb) {
                message.thumbName = "https://graph.facebook.com/${currentUser.faceUserName}/picture?type=normal"
                message.imageName = message.thumbName
            } else {
                message.thumbName = currentUser.thumbName
                message.imageName = currentUser.imageName
            }

            // The message is shown before it goes out. The listener below drops echoes that carry
            // the same userName, so the message does not appear twice.
            messages.add(message)
            initChatView()
            inputMessage.text!!.clear()
            // Only the text and the recipient ID go to sendMessageTo; the other fields exist only
            // in the local copy.
            Session.currentSocket!!.sendMessageTo(message.message, message.send_to)
            sendButton.isEnabled = true
        }

        // The payload's "content" field is itself a JSON string, so it is parsed a second time.
        // For example, {"content":"{\"message\":\"hi\",\"user_id\":7,...}"} yields the message
        // "hi" from user 7. A missing required key makes getString or getInt throw.
        Session.currentSocket!!.socket.on("send_message") { args ->
            val obj: JSONObject = args[0] as JSONObject

            val content = JSONObject(obj.toString()).getString("content")
            val relJson = JSONObject(content)
            val messageText: String = relJson.getString("message")
            val userId: Int = relJson.getInt("user_id")
            val sendTo: Int = relJson.getInt("send_to")
            // Only messages from the current partner are kept; traffic from any other user ID is
            // dropped.
            if (userId == sendUser.id) {
                val message = ChatMessage()
                message.message = messageText
                message.userName = relJson.getString("username")
                message.date = relJson.getString("date")
                message.user_id = userId
                message.send_to = sendTo

                // Image fields are optional in the payload, and a fixed default avatar fills in
                // when either is absent.
                if (relJson.has("ThumbName")) {
                    message.thumbName = relJson.getString("ThumbName")
                } else {
                    message.thumbName = "https://chat-server.example/images/user.png"
                }
                if (relJson.has("ImageName")) {
                    message.imageName = relJson.getString("ImageName")
                } else {
                    message.imageName = "https://chat-server.example/images/user.png"
                }


                // Messages whose sender name equals the current user's are skipped, because sent
                // messages are already added locally before they go out.
                // The socket callback runs off the main thread, so the list is changed on the main
                // thread, as everywhere else.
                if (message.userName != currentUser.userName) runOnUiThread {
                    messages.add(message)
                    messages.toSet().toList()
                    initChatView()
                }
            }

        }
    }

    /**
     * Increments the shared open counter. When it equals adsMaxChatCount, chat setup waits on the
     * interstitial load; otherwise it starts immediately.
     */
    private fun checkForAds() {
        adsChatCounter++
        if (adsChatCounter == adsMaxChatCount) {
            // The progress bar covers the wait for the ad; it is hidden only in the success
            // branch, and initChat shows it again for the history load.
            chat_progressBar.visibility = View.VISIBLE

            // Show progress and asynchronously load an interstitial ad.
            MobileAds.initialize(this)
            val adRequest = AdRequest.Builder().build()

            InterstitialAd
                .load(this, "YOUR_AD_UNIT_ID", adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            Log.d(TAG, loadAdError.toString())
                            mInterstitialAd = null
                            // With no ad the chat loads at once.
                            initChat()
                        }

                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            Log.d(TAG, "Ad was loaded.")
                            mInterstitialAd = interstitialAd

                            // The counter is reset only when an ad has actually loaded. If loading
                            // fails, the chat loads without it and the counter keeps its value.
                            if (mInterstitialAd != null) {
                                // The ad is shown, and the chat is set up behind it at the same
                                // moment.
                                mInterstitialAd?.show(this@Chat)
                                chat_progressBar.visibility = View.GONE
                                initChat()
                                adsChatCounter = 0
                            } else {
                                Log.d("TAG", "The interstitial ad wasn't ready yet.")
                            }
                        }
                    })
        } else {
            initChat()

        }
    }

    /**
     * Rebuilds both users and the toolbar from the intent extras and the session, then starts the
     * history request. A missing user or session ID makes the non-null assertions throw.
     */
    private fun initChat() {
        // The emoji popup is created here, and initEmoji uses it, so it must not run before this
        // line.
        popup = EmojiconsPopup(root_view, this)

        val currentUserID = Session(this).currentUserID!!
        currentUser = User().getUserById(currentUserID)!!
        send_to = intent.getIntExtra("send_to", 0)
        gender = intent.getStringExtra("gender").toString()
        sendUser = User().getUserById(send_to)!!
        setSupportActionBar(chat_toolbar)
        actionBar = supportActionBar!!

        // The two leading spaces keep the name apart from the logo that showUserPhoto sets.
        actionBar.title = "  " + sendUser.userName

        // Whatever getUserImage returns goes unchanged to Glide as the load model; a null result
        // makes the assertion throw.
        val photo: Any = Session(this).getUserImage(
            sendUser.imageName,
            sendUser.thumbName,
            sendUser.gender, sendUser.registration_type, sendUser.faceUserName
        )!!
        showUserPhoto(photo)
        chat_progressBar.visibility = View.VISIBLE
        getChatMessages(this)
    }


    /**
     * Glide loads into a throwaway ImageView only so the listener receives the drawable, which
     * then becomes the toolbar logo, cropped to a circle at 80 by 80. Memory and disk caching are
     * skipped, so each opening loads the image anew.
     */
    private fun showUserPhoto(photo: Any) {
        val imageview = ImageView(this)
        Glide.with(this).load(photo)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    actionBar.setDisplayShowHomeEnabled(true)
                    actionBar.setDisplayUseLogoEnabled(true)
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    actionBar.setLogo(resource)
                    // Returning false lets Glide also deliver the drawable to the ImageView
                    // target.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // On failure the toolbar simply keeps no logo.
                    return false
                }
            }).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
            .transform(CircleCrop())
            .override(80, 80)
            .into(imageview)

        // Tapping the toolbar's first child opens ImagePreview for the partner; CLEAR_TOP reuses
        // an instance already in the back stack.
        chat_toolbar.getChildAt(0).setOnClickListener {
            val intent = Intent(applicationContext, ImagePreview::class.java)
            intent.putExtra("user_id", sendUser.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }


    /**
     * The local AsyncTask runs itself from its init block, so constructing it on the last line
     * starts the request. doInBackground runs on a worker thread and onPostExecute on the main
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    private fun getChatMessages(context: Context) {
        // The session ID is read once on the calling thread and captured for the background call.
        val currentUserID = Session(context).currentUserID!!

        class MakeRequest : AsyncTask<Void, Void, ArrayList<ChatMessage>>() {
            override fun doInBackground(vararg params: Void?): ArrayList<ChatMessage> {
                return ChatMessage().getChatMessages(currentUserID, send_to, gender)
            }

            override fun onPostExecute(result: ArrayList<ChatMessage>?) {
                super.onPostExecute(result)
                // The history goes before any message sent or received while it was on its way.
                messages.addAll(0, result!!)
                chat_progressBar.visibility = View.GONE
                initChatView()
            }

            init {
                execute()
            }
        }

        MakeRequest()
    }

    @SuppressLint("SetTextI18n")
    fun initChatView() {

        runOnUiThread {
            chatRecyclerView.layoutManager = LinearLayoutManager(this)
            chatRecyclerViewAdapter = ChatRecyclerViewAdapter(this, sendUser, messages)
            chatRecyclerView?.adapter = chatRecyclerViewAdapter
            chatRecyclerViewAdapter.notifyDataSetChanged()

            chatRecyclerView.scrollToPosition(chatRecyclerView.adapter!!.itemCount - 1)
            // Scrolls to the newest message when the list's bottom edge moves up, for example when
            // the soft keyboard opens; the size check avoids position -1 on an empty list.
            chatRecyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (bottom < oldBottom && messages.size > 0) {
                    chatRecyclerView.smoothScrollToPosition(chatRecyclerView.adapter!!.itemCount - 1)
                }
            }
        }

    }


    /**
     * Toggles the emoji popup, registering its listeners again on each tap before showing or
     * dismissing it.
     */
    private fun initEmoji() {
        popup.setSizeForSoftKeyboard()

        popup.setOnSoftKeyboardOpenCloseListener(object :
            EmojiconsPopup.OnSoftKeyboardOpenCloseListener {
            override fun onKeyboardOpen(keyBoardHeight: Int) {}

            // Closing the keyboard also dismisses the popup.
            override fun onKeyboardClose() {
                if (popup.isShowing)
                    popup.dismiss()
            }
        })

        popup.setOnEmojiconClickedListener(object : EmojiconGridFragment.OnEmojiconClickedListener,
            EmojiconGridView.OnEmojiconClickedListener {
            override fun onEmojiconClicked(emojicon: io.github.rockerhieu.emojicon.emoji.Emojicon?) {
                inputMessage.selectionStart
            }

            // Inserts the emoji at the caret or over the selection. min and max handle a backwards
            // selection: start 5 and end 2 replace characters 2 to 5. A negative start means no
            // caret, so the emoji is appended.
            override fun onEmojiconClicked(emojicon: Emojicon?) {
                if (inputMessage == null || emojicon == null) {
                    return
                }

                val start = inputMessage.selectionStart
                val end = inputMessage.selectionEnd
                if (start < 0) {
                    inputMessage.append(emojicon.emoji)
                } else {
                    inputMessage.text!!.replace(
                        Math.min(start, end), Math.max(start, end),
                        emojicon.emoji, 0, emojicon.emoji.length
                    )
                }
            }
        })

        // Backspace is sent as a synthetic DEL key event, so the field deletes exactly as it would
        // for a key press.
        popup.setOnEmojiconBackspaceClickedListener {
            val event = KeyEvent(
                0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
            )
            inputMessage.dispatchKeyEvent(event)
        }

        inputMessage.setOnClickListener {
            if (popup.isShowing)
                popup.dismiss()
        }

        if (popup.isShowing) {
            popup.dismiss()
        } else {
            // With the keyboard already open, the popup appears at once. Otherwise it is queued
            // with showAtBottomPending while the input method is asked to open the keyboard.
            if (popup.isKeyBoardOpen) {
                popup.showAtBottom()
            } else {
                inputMessage.setFocusableInTouchMode(true)
                inputMessage.requestFocus()
                popup.showAtBottomPending()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                    inputMessage,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The connection and its listener would otherwise outlive this screen.
        Session.currentSocket?.socket?.off()
        Session.currentSocket?.socket?.close()
    }

    /**
     * Hides the refresh and add-photo items from the inflated menu, leaving the rest visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        menu!!.findItem(R.id.itemRefresh).isVisible = false
        menu.findItem(R.id.itemAddPhoto).isVisible = false
        return true
    }


    /**
     * Block and report open confirmation dialogs, and the home arrow closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        @Suppress("DEPRECATION") when (item.itemId) {
            R.id.block_user -> {
                confirmBlockAlert()
                return true
            }
            R.id.report_user -> {
                confirmReportAlert()
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * A dialog that cannot be dismissed by tapping outside it. It reads the partner ID from the
     * intent again, which defaults to 0 when absent.
     */
    private fun confirmBlockAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("Block user!")
        builder.setMessage("You can block abusive users and inappropriate profiles, contains nudity or pornographic photos.")
        builder.setPositiveButton("YES") { _, _ ->
            val userID = intent.getIntExtra("send_to", 0)

            // The blocked user is stored in the session under its own ID. The app then restarts at
            // the main screen with a cleared task.
            Session(this).setCurrentBlockUser(userID)

            // The chat closes first; the main screen then starts in a fresh task with the old task
            // cleared.
            showToast(this, "User was blocked")
            finish()
            val intentII = Intent(this, MainActivity::class.java)
            intentII.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intentII)
        }

        builder.setNegativeButton("No") { _, _ ->
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Reports the partner through currentUser and closes the chat; unlike blocking, it changes no
     * session state and starts no new screen.
     */
    private fun confirmReportAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("Block or Report inappropriate profiles!")
        builder.setMessage("You can block abusive users or report inappropriate profiles, contains nudity or pornographic photos to admin.")
        builder.setPositiveButton("YES") { _, _ ->
            val userID = intent.getIntExtra("send_to", 0)
            currentUser.reportUser(userID)
            showToast(this, "Thanks for reporting")
            finish()
        }
        builder.setNegativeButton("No") { _, _ ->
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

}
