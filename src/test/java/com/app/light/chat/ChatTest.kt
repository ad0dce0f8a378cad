package com.app.light.chat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.app.light.chat.Activities.Chat
import com.app.light.chat.models.Session
import com.app.light.chat.models.adsChatCounter
import com.google.android.material.tabs.TabLayout
import github.ankushsachdeva.emojicon.EmojiconsPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    private lateinit var me: com.app.light.chat.models.User
    private lateinit var other: com.app.light.chat.models.User

    /**
     * Resetting adsChatCounter makes each test start its count of chats opened from 0, which the
     * ad test relies on.
     */
    @Before
    fun twoUsers() {
        me = Backend.newUser()
        other = Backend.newUser(gender = "Woman")
        Backend.signIn(me)
        adsChatCounter = 0
    }

    /**
     * The Chat activity takes the other user's id and gender as extras.
     */
    private fun openChat() = Robolectric.buildActivity(Chat::class.java,
        Intent(RuntimeEnvironment.getApplication(), Chat::class.java).putExtra("send_to", other.id).putExtra("gender", other.gender)
    ).setup()

    /**
     * getChildAt only finds rows after settled has laid the list out.
     */
    private fun RecyclerView.text(position: Int, id: Int) = getChildAt(position).findViewById<TextView>(id).text.toString()

    @Test
    fun chatShowsTheHistorySendsAtOnceAndReceivesLive() {
        Backend.send(other, me, "hello")
        // Holding the background tasks keeps the history from loading until the chat has been
        // built and the send below is done.
        val controller = whileTasksWait { openChat() }
        val chat = controller.get()
        // The title has two leading spaces before the name, as the app sets it.
        assertEquals("  ${other.userName}", chat.supportActionBar!!.title)

        // Sent before the history is shown, it stays after it.
        val input = chat.findViewById<EditText>(R.id.inputMessage)
        input.setText("hi there")
        chat.findViewById<View>(R.id.sendButton).performClick()
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView).settled(2)
        assertEquals("hello", list.text(0, R.id.otherMessageText))
        assertEquals("hi there", list.text(1, R.id.selfMessageText))
        // Sending clears the input at once, before the server has stored the message.
        assertEquals("", input.text.toString())
        waitFor { Backend.messages().any { it.getString("message") == "hi there" && it.getInt("user_id") == me.id && it.getInt("send_to") == other.id } }

        Backend.send(other, me, "live")
        // The live message reaches the open chat over its socket, making the third row.
        list.settled(3)
        assertEquals("live", list.text(2, R.id.otherMessageText))

        // Closed, the chat lets its connection go.
        controller.destroy()
        assertFalse(Session.currentSocket!!.socket.connected())
        assertFalse(Session.currentSocket!!.socket.hasListeners("send_message"))
    }

    @Test
    fun everyFourthChatOpenedShowsAnAdFirst() {
        // Each of the first three chats opened adds one to the counter.
        repeat(3) { openChat().destroy() }
        assertEquals(3, adsChatCounter)
        val chat = openChat().get()
        // The fourth one shows the ad and sets the counter back to 0.
        waitFor { adsChatCounter == 0 }
        waitFor { chat.findViewById<View>(R.id.chat_progressBar).visibility == View.GONE }
        // It listens on its own connection, as every chat does.
        assertTrue(Session.currentSocket!!.socket.hasListeners("send_message"))
    }

    @Test
    fun chatsTabListsConversationsAndLongPressRemovesOne() {
        Backend.send(other, me, "first")
        val main = openMain(me)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        // Tab 1 shows the number of conversations in parentheses.
        waitFor { tabs.getTabAt(1)!!.text == "Chats (1)" }
        val list = main.findViewById<RecyclerView>(R.id.rv_my_messages).settled(1)
        assertEquals(other.userName, list.text(0, R.id.message_user_name))
        assertEquals("first", list.text(0, R.id.message_use_text))
        // "today" is the date that Backend.send puts on every message.
        assertEquals("today", list.text(0, R.id.message_time))
        list.getChildAt(0).performClick()
        // Clicking a row starts Chat with that conversation's other user as send_to.
        assertEquals(other.id, started(Chat::class.java).getIntExtra("send_to", 0))

        list.getChildAt(0).performLongClick()
        confirm()
        // Confirming removes from the server the messages the other user sent to me.
        assertTrue(Backend.messages().none { it.getInt("user_id") == other.id && it.getInt("send_to") == me.id })
        main.findViewById<SwipeRefreshLayout>(R.id.messages_swipe_container).pull()
        // After a pull to refresh, the list is empty.
        list.settled(0)
    }

    @Test
    fun emojiPopupInsertsAtTheCursorAndBackspaceDeletesOne() {
        val chat = openChat().get()
        val input = chat.findViewById<EditText>(R.id.inputMessage)
        input.setText("ab")
        // The cursor sits between a and b, so the emoji has to land between them.
        input.setSelection(1)
        chat.findViewById<View>(R.id.btnEmoji).performClick()
        // popup is a private field of Chat, so it is read by reflection.
        val popup = Chat::class.java.getDeclaredField("popup").apply { isAccessible = true }.get(chat) as EmojiconsPopup
        assertTrue(popup.isShowing)
        val keys = popup.contentView as ViewGroup
        // Child 1 of the popup's content is the emoji grid, and child 0 is the backspace key used
        // below.
        val grid = keys.getChildAt(1) as GridView
        val emoji = grid.adapter.getItem(3) as String
        grid.performItemClick(null, 3, 0)
        assertEquals("a${emoji}b", input.text.toString())
        keys.getChildAt(0).performClick()
        assertEquals("ab", input.text.toString())
    }

    @Test
    fun blockStoresTheUserAndRestartsWhileReportIsRecordedAndClosesTheChat() {
        val chat = openChat().get()
        // Blocking stores the other user's id in the session as a string, closes the chat and
        // restarts the app.
        shadowOf(chat).clickMenuItem(R.id.block_user)
        confirm()
        assertEquals("User was blocked", ShadowToast.getTextOfLatestToast())
        assertEquals("${other.id}", Session(chat).getCurrentBlockUser(other.id))
        assertTrue(chat.isFinishing)
        awaitRestart()

        // A second chat is opened after the restart so that reporting is tested on its own.
        val second = openChat().get()
        shadowOf(second).clickMenuItem(R.id.report_user)
        confirm()
        assertEquals("Thanks for reporting", ShadowToast.getTextOfLatestToast())
        assertTrue(second.isFinishing)
        assertTrue(Backend.rows("reports").any { it.getInt("id") == me.id && it.getInt("report_id") == other.id })
    }
}
